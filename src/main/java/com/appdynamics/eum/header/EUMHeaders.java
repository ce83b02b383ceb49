package com.appdynamics.eum.header;

/**
 * Header names relevant to EUM.
 */
public class EUMHeaders {
    /**
     * HTTP header names compare case-insensitively, so this casing is only conventional.
     */
    public static final String ORIGINAL_URI_HEADER = "AppD-Orig-URI";
}
