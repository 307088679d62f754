package base.util;

import java.util.ArrayList;

public class ExtString {
	/**
	 * The pieces of s between seps; an empty piece is given as sEmpty.
	 */
	public static String[] split(String s, String sep, String sEmpty) {
		ArrayList list = new ArrayList();
		int begin = 0;
		int end;
		while ((end = s.indexOf(sep, begin)) != -1) {
			list.add(begin == end ? sEmpty : s.substring(begin, end));
			begin = end + sep.length();
		}
		list.add(begin == s.length() ? sEmpty : s.substring(begin));
		return (String[]) list.toArray(new String[list.size()]);
	}
}
