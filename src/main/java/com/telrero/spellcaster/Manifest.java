/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.telrero.spellcaster;

public final class Manifest {
	
	public static final class permission {
		public static final String C2D_MESSAGE = "com.telrero.no.permission.C2D_MESSAGE";
	}
}
