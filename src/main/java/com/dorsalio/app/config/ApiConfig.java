package com.dorsalio.app.config;

/**
 * The backend's address. The setting "dorsalio.baseUrl" (a system property) points it at the
 * backend of this machine; without it, the backend stand-in's default port on the loopback.
 */
public class ApiConfig {
    public static String baseUrl = System.getProperty("dorsalio.baseUrl", "http://127.0.0.1:8090/api/");
}
