package com.alvafen;

public final class Manifest {
    public static final class permission {
        /**
         * Prefixed with the com.alvafen package so the permission name stays unique.
         */
        public static final String C2D_MESSAGE="com.alvafen.permission.C2D_MESSAGE";;
    }
}
