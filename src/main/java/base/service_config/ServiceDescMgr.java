/*
 * Three caches keyed by service name sit in front of DBMap.query, one per table; a look-up binds
 * the name as a String parameter and stores the row array, or null, on first use. Every fill and
 * the reset share the instance lock, so a reload cannot interleave with a fill.
 */
package base.service_config;

import base.db.DBMap;
import base.db.DBParam;
import base.db.ICopy;

import java.util.HashMap;

/**
 * The service descriptions of cc_service_info, cc_service_input and cc_service_result, read once
 * a service and kept until reloadAllServiceDesc.
 */
public class ServiceDescMgr {
	private static ServiceDescMgr instance = null;

	private HashMap mapInfo = new HashMap();
	private HashMap mapInput = new HashMap();
	private HashMap mapResult = new HashMap();

	private ServiceDescMgr() {
	}

	public static synchronized ServiceDescMgr create() {
		if (instance == null)
			instance = new ServiceDescMgr();
		return instance;
	}

	private synchronized Object[] get(HashMap map, ICopy proto, String table, String where, String sServiceName) {
		// containsKey rather than a null test, so a service with no rows, or whose query failed,
		// caches null and is not queried again until reloadAllServiceDesc.
		if (!map.containsKey(sServiceName)) {
			DBParam param = new DBParam();
			param.addParam(sServiceName, "String");
			map.put(sServiceName, DBMap.query(proto, table, where, param));
		}
		return (Object[]) map.get(sServiceName);
	}

	public Bean_cc_service_info getServiceInfo(String sServiceName) {
		Object[] aInfo = get(mapInfo, new Bean_cc_service_info(), "cc_service_info", "where service_name=?", sServiceName);
		// Only the first row counts when several rows share the service name.
		return aInfo == null ? null : (Bean_cc_service_info) aInfo[0];
	}

	public Bean_cc_service_input[] getServiceInput(String sServiceName) {
		return (Bean_cc_service_input[]) get(mapInput, new Bean_cc_service_input(), "cc_service_input",
				"where service_name=? order by seq", sServiceName);
	}

	public Bean_cc_service_result[] getServiceResult(String sServiceName) {
		return (Bean_cc_service_result[]) get(mapResult, new Bean_cc_service_result(), "cc_service_result",
				"where service_name=? order by seq", sServiceName);
	}

	/**
	 * Drops what it holds: the next look-ups read the tables again.
	 */
	public synchronized void reloadAllServiceDesc() {
		mapInfo.clear();
		mapInput.clear();
		mapResult.clear();
	}
}
