/*
 * Holds the C2D_MESSAGE permission name as a constant for code that needs the full permission
 * string.
 */
package com.ralravia.pokefindr;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.ralravia.pokefindr.permission.C2D_MESSAGE" ;
    }
}
