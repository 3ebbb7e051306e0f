package com.alvafen;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String ENV_PREFIX = "PRD";
  public static final String APPLICATION_ID = "com.alvafen";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "productionAvion";
  public static final String RAB_LINK_INFO = "https://support.vendor.example/hc/en-us/articles/rab-info";
  public static final String ABOUT_LINK = "http://support.vendor.example/hc/en-us";
  public static final Integer TIMEOUT_DISCONNECT_BACKGROUND = 0;
  public static final String SERVER_URL = "https://api.vendor.example";
  public static final String SERVER_RADAR_URL = "https://radar.vendor.example";
  public static final String FORGOT_URL_HALO = "https://myaccount.partner.example/forgot";
  public static final String FORGOT_URL = "https://myaccount.vendor.example/forgot";
  public static final int VERSION_CODE = 935;
  public static final String VERSION_NAME = "1.13.3";
  public static final String CTA_CONTROLLERS_URL = "http://vendor.example/products/";
  public static final String UPGRADE_LINK = "http://vendor.example/upgrade-pro";
  public static final String VERSION = "1.13.3";
  public static final String FLAVOR_branding = "avion";
  public static final String FLAVOR_server = "production";
}
