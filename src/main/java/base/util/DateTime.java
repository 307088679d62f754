/*
 * Builds a fresh SimpleDateFormat on each call, so no formatter is shared.
 */
package base.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTime {
	public static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
