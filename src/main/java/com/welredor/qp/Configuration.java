package com.welredor.qp;

/**
 * Build-time settings.
 */
public class Configuration {
    // The QP server (host:port, reached over https); here the stand-in server on this machine.
    public static final String SERVER = "localhost:8443";
}
