/*
 * Gives a static test for whether a string is null or has no characters.
 */
package cn.waps;

public class StringUtils {

	/**
	 * @return true when the string is null or ""
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

}
