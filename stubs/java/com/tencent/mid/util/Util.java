// Stand-in for the Tencent MID SDK's Util: only the string check the app uses.
package com.tencent.mid.util;

public class Util {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
