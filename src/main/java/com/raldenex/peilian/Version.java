/*
 * Supplies a fixed channel and code; the no-argument forms pass MainActivity.getCtx(), though the
 * returned values never depend on the context.
 */
package com.raldenex.peilian;

import android.content.Context;

public class Version {
	public static String NATIVE_CODE = "j200";
	public static String getChannel() {
		return getChannel(MainActivity.getCtx());
	}
	public static int getCode() {
		return getCode(MainActivity.getCtx());
	}
	public static String getChannel(Context context) {
		return "yyb";
	}
	public static int getCode(Context context) {
		return 241213;
	}
}
