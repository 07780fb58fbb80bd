/*
 * Stand-in for Google Play services' ConnectionResult, which no registry here serves:
 * only the SUCCESS code that GPHelper compares against.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
