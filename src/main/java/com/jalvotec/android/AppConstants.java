/*
 * Holds app-wide static flags and the US locale for shared use.
 */
package com.jalvotec.android;

import java.util.Locale;

public class AppConstants
{
	public static boolean debugEnabled = false;
	public static boolean defaultEnabled = true;
	
	public static final Locale usLocale = Locale.US;
}
