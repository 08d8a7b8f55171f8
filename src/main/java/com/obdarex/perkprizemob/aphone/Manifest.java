/*
 * Holds the permission name string declared for this application package.
 */
package com.obdarex.perkprizemob.aphone;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "com.obdarex.perkprizemob.aphone.permission.C2D_MESSAGE";
	}
}
