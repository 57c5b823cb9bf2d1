/*
 * Named HTTP statuses that BannerQueue switches on when reading the banner queue response.
 */
package com.calvolia.plugins.xpig;

/**
 * Server status codes used by the xPig SDK
 */
public class ServerStatusCodes {
    public final static int OK = 200;
    public final static int NO_CONTENT = 204;
    public final static int BAD_REQUEST = 400;
    public final static int UNKNOWN = -1;
}
