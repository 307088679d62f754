package base.name_map;

import base.service_config.Bean_cc_service_info;
import base.service_config.ServiceDescMgr;

/**
 * Maps a service to the pool that serves it (cc_service_info.pool_name).
 */
public class PoolMap {
	private static PoolMap instance = new PoolMap();

	public static PoolMap create() {
		return instance;
	}

	/**
	 * null when cc_service_info has no row for the service; the row is kept by ServiceDescMgr
	 * until reloadAllServiceDesc.
	 */
	public String mapToName(String sServiceName) {
		Bean_cc_service_info info = ServiceDescMgr.create().getServiceInfo(sServiceName);
		return info == null ? null : info.pool_name;
	}
}
