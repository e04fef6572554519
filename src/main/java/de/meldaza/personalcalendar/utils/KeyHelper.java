/*
 * Hands callers one fixed key string through a single static method.
 */
package de.meldaza.personalcalendar.utils;

public class KeyHelper {
	public static String getPartialKey()
	{
	    return "YOUR_PARTIAL_PUBLIC_KEY";
	}
}
