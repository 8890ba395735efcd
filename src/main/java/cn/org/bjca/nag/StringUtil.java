/*
 * Treats null and "" alike as empty; whitespace-only strings count as non-empty.
 */
package cn.org.bjca.nag;

public class StringUtil {
	public static boolean isNotNull(String str) {
		return str != null && !str.equals("");
	}

	public static boolean isNull(String str) {
		return str == null || "".equals(str);
	}
}
