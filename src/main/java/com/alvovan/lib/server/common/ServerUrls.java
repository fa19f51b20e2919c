/*
 * Holds the server endpoint URLs as constants fixed when the class loads; the plain and secured
 * base URLs can be overridden by the alvovan.server and alvovan.server.secured system properties,
 * and each API URL is the secured base plus a path suffix.
 */
package com.alvovan.lib.server.common;

public class ServerUrls {
    public static final String PRIVACY_POLICY_SUFFIX = "privacy";

    public static final String TERMS_AND_CONDITIONS_SUFFIX = "terms";

    /**
     * Read once at class initialization, so a property set later has no effect; an override must
     * end with a slash because suffixes are appended directly.
     */
    public static final String SERVER_BASE_URL = System.getProperty("alvovan.server", "http://www.kidsapp.example/");

    public static final String COMMUNITY_API_SUFFIX = "community/api/";

    public static final String SECURED_SERVER_BASE_URL = System.getProperty("alvovan.server.secured", "https://www.kidsapp.example/");

    /**
     * Landing page for downloading the application.
     */
    public static final String DOWNLOAD_APP_LANDING_PAGE = SERVER_BASE_URL;

    public static final String STICKER_REQUEST_URL = SECURED_SERVER_BASE_URL + "store/api/stickers/";

    public static final String GET_PROFILE_REQUEST_URL = SECURED_SERVER_BASE_URL + COMMUNITY_API_SUFFIX + "profile/";

    /**
     * Format template whose %s takes the album id, e.g. formatting with 42 gives the secured base
     * followed by community/api/album/42/like.
     */
    public static final String LIKE_ALBUM_URL = SECURED_SERVER_BASE_URL + COMMUNITY_API_SUFFIX + "album/%s/like";

    public static final String LOGIN_REQUEST_URL = SECURED_SERVER_BASE_URL + COMMUNITY_API_SUFFIX + "login";

    public static final String LOGOUT_REQUEST_URL = SECURED_SERVER_BASE_URL + COMMUNITY_API_SUFFIX + "logout";
}
