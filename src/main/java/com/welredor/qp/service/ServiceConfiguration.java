/*
 * Intent action strings that link the timer, fetch and store services and the session broadcast
 * receivers. Each service dispatches by comparing these strings with equals, so every value must
 * stay distinct.
 */
package com.welredor.qp.service;

public class ServiceConfiguration {
    public static final String ACTION_GET_SESSIONS = "com.welredor.qp.service.GET_SESSIONS";
    public static final String ACTION_START_SESSION_TIMER = "com.welredor.qp.service.START_SESSION_TIMER";
    public static final String ACTION_STOP_SESSION_TIMER = "com.welredor.qp.service.STOP_SESSION_TIMER";
    public static final String ACTION_PUT_SESSIONS = "com.welredor.qp.service.ACTION_PUT_SESSIONS";
    public static final String ACTION_RESET_SESSION_TIMER = "com.welredor.qp.service.ACTION_RESET_SESSION_TIMER";

    // For broadcasts of sessions
    public static final String BROADCAST_SESSIONS = "com.welredor.qp.service.SESSIONS";
}
