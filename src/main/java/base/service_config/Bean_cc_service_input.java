package base.service_config;

import base.db.ICopy;

import java.io.Serializable;

/**
 * A row of cc_service_input: input_type is plain (null), SINGLE_NODE or MULTI_NODE, whose inputs
 * are those of the service child_input.
 */
public class Bean_cc_service_input implements Serializable, ICopy {
	public String service_name;
	/**
	 * An int field: SQL NULL in seq reads as 0. The rows come ordered by it.
	 */
	public int seq;
	public String code;
	public String input_type;
	public String child_input;

	public Object CopySelf() {
		return new Bean_cc_service_input();
	}
}
