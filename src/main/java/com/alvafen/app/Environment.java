package com.alvafen.app;

import com.alvafen.BuildConfig;

public class Environment {

	public static final String PREFIX = "PRD";

	// Flags
	public static final Integer TIMEOUT_DISCONNECT_BACKGROUND = BuildConfig.TIMEOUT_DISCONNECT_BACKGROUND;

	// Server URLS
	public static final String API_URL = "https://api.vendor.example";
    public static final String RAB_LINK_INFO = "https://support.vendor.example/hc/en-us/articles/what-is-a-rab";
	public static final String CTA_CONTROLLERS_URL = "http://vendor.example/products/";
	public static final String RADAR_URL = "https://radar.vendor.example";
	public static final String FORGOT_URL= "https://myaccount.vendor.example/forgot";
	public static final String UPGRADE_LINK = "http://vendor.example/upgrade-pro";

	/**
	 * System properties that point the app at another server (e.g. a local replacement) without
	 * a code change. Unset, the URLs above are used.
	 */
	public static final String SERVER_URL_PROPERTY = "alvafen.server.url";
	public static final String RADAR_URL_PROPERTY = "alvafen.radar.url";

	/**
	 * API_URL, unless the alvafen.server.url system property names another server.
	 */
	public static String serverURL() { return System.getProperty(SERVER_URL_PROPERTY, API_URL); }

	/**
	 * RADAR_URL, unless the alvafen.radar.url system property names another server.
	 */
	public static String radarURL() { return System.getProperty(RADAR_URL_PROPERTY, RADAR_URL); }

	public static boolean production() { return "PRD".equals(PREFIX); }

	/**
	 * Version name and code are fixed here rather than read from BuildConfig.
	 */
	public static String versionName() { return "1.13.3"; }

	public static int versionCode() { return 935; }
}
