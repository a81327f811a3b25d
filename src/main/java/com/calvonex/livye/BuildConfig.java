package com.calvonex.livye;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.mcbs.simba";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "1.6";
    public static final String API = "https://iptv.example/api/player";
    public static final String LOG_API = "/channel_access_log";
    public static final String CHANNELS_API = "/content";
    public static final String CATEGORY_API = "/category";
    public static final String LOCATION_API = "https://ipapi.co/json/";
    public static final String RESENDOTP_API = "/resend_otp";
    public static final String TOKEN_API = "/auth/token";
    public static final String VERIFY_OTP_CHECK_API = "/verify_otp";
    public static final String STB_MODEL_API = "/stbmodel";
    public static final String AUTHENTICATION_METHOD_API = "/authentication_method";
    public static final String LOGIN_API = "/login";
    public static final String COUNT_API = "/preferedchannel/";
    public static final String EMM_API = "/emm";
    public static final String UPDATE_API = "/app_update";
    public static final String LOGOUT_API = "/auth/logout";
    public static final String DOMAIN = "iptv.example";
    public static final String FAVORITE_API = "/customer/recent_channel";
    public static final String ACTIVATION_LOGIN_API = "/auth/code";
    public static final String REPORT_API = "/crash/report";
    public static final String SOCKET_SERVER = "https://iptv.example";
    public static final String PHONE_NUMBER_CHECK_API = "/auth/mobile_number";
}
