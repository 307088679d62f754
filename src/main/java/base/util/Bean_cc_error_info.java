/*
 * Public fields only; unlike the service beans it does not implement ICopy.
 */
package base.util;

/**
 * A row of cc_error_info.
 */
public class Bean_cc_error_info {
	public int error_num;
	public String error_cat;
	public String lang_type;
	public String error_lev;
	public String error_for_user;
	public String error_for_tech;
	public String handle_method;
}
