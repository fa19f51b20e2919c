package com.alvovan.lib.server.requests;

import com.alvovan.lib.common.ServerParams;
import com.google.gson.annotations.SerializedName;

/**
 * Body of every JSON request. RequestsManager fills the application fields and the token of the
 * logged in user before sending; subclasses add the fields of their call.
 */
public class BaseRequest {

    @SerializedName(ServerParams.BUNDLE_ID)
    public String bundleId;

    @SerializedName(ServerParams.VERSION)
    public String version;

    @SerializedName("client")
    public String client = ServerParams.ANDROID_CLIENT;

    @SerializedName(ServerParams.TOKEN)
    public String token;
}
