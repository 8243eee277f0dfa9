package com.welredor.qp;

public final class Manifest {
    public static final class permission {
        /**
         * Allows an application to receive data from Google Maps
         */
        public static final String MAPS_RECEIVE="com.welredor.qp.permission.MAPS_RECEIVE";
    }
}
