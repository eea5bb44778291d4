/*
 * Declares the package's custom C2D_MESSAGE permission name as a string constant.
 */
package com.garronix.relic.kr.aos;

public final class Manifest {

	public static final class permission {
		public static final java.lang.String C2D_MESSAGE="com.garronix.relic.kr.aos.permission.C2D_MESSAGE";
	}

}
