/*
 * Constants for two Android permission names, grouped in a nested permission class so code can
 * refer to them.
 */
package com.solsarix;

public final class Manifest {
    public static final class permission {
        public static final String CHANGE_COMPONENT_ENABLED_STATE = "android.permission.CHANGE_COMPONENT_ENABLED_STATE";
        public static final String MANAGE_DOCUMENTS = "android.permission.MANAGE_DOCUMENTS";
    }
}
