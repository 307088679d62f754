package base.service_config;

import base.db.ICopy;

import java.io.Serializable;

/**
 * A row of cc_service_info: the pool that serves a service and its name at the extern system.
 */
public class Bean_cc_service_info implements Serializable, ICopy {
	/**
	 * DBMap fills these fields from the columns of the same name, ignoring case.
	 */
	public String service_name;
	public String pool_name;
	public String extern_name;
	public String extern_key;
	public String extern_function_id;

	public Object CopySelf() {
		return new Bean_cc_service_info();
	}
}
