/*
 * Holds one custom permission name as a string constant.
 */
package com.mivirex.sdxbd;

public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE = "com.mivirex.sdxbd.permission.JPUSH_MESSAGE";
	}
}
