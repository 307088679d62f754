package base.util;

import java.io.Serializable;

/**
 * The answer of every service call: result_code 0 is success.
 */
public class Result implements Serializable {
	/**
	 * Any other code is failure; this code uses -1. The other fields stay null or 0 unless set.
	 */
	public int result_code = 0;
	public String result_desc;
	public String result_detail;
	public String[][] aaRecord;
	public String[] aRecord;
	public Object[] aObject;
	public Result[] aChildResult;
	public int actual_num;
	public int record_num;
}
