/*
 * Holds one custom permission name as a string constant for lookup by code.
 */
package com.evvelor;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.evvelor.permission.MAPS_RECEIVE";
    }
}
