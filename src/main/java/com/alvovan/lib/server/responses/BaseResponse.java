package com.alvovan.lib.server.responses;

import com.alvovan.lib.common.ServerParams;
import com.google.gson.annotations.SerializedName;

/**
 * Every JSON answer carries a result, "success" or "failed", and a message when it failed.
 */
public class BaseResponse {

    @SerializedName(ServerParams.KEY_RESULT)
    protected String mResult;

    @SerializedName("message")
    protected String mMessage;

    public boolean isSuccess() {
        return ServerParams.STATUS_SUCCESS.equals(mResult);
    }

    public String getMessage() {
        return mMessage;
    }
}
