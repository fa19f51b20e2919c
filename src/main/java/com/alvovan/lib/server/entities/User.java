/*
 * Data holder that Gson fills from user JSON, mapping snake_case keys such as user_pk and
 * first_name onto prefixed fields through SerializedName, and exposing them only through getters
 * and a debug toString. The fields are protected so Profile can extend this type and include them
 * in its own toString.
 */
package com.alvovan.lib.server.entities;

import com.google.gson.annotations.SerializedName;

public class User {
    /**
     * When the JSON omits a key, numeric fields stay 0 and string fields stay null, so callers
     * cannot tell a missing value from a real zero.
     */
    @SerializedName("user_pk")
    protected long mUserPk;

    @SerializedName("picture")
    protected String mPicture;

    @SerializedName("first_name")
    protected String mFirstName;

    @SerializedName("last_name")
    protected String mLastName;

    @SerializedName("bio")
    protected String mBio;

    @SerializedName("facebook_id")
    protected long mFacebookId;

    @SerializedName("username")
    protected String mUserName;

    @SerializedName("cover_photo")
    protected String mCoverPhoto;

    @SerializedName("plays_count")
    protected long mPlaysCount;

    @SerializedName("rank")
    protected int mRank;


    public long getUserPk() {
        return mUserPk;
    }

    public String getPicture() {
        return mPicture;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getBio() {
        return mBio;
    }

    public long getFacebookId() {
        return mFacebookId;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getCoverPhoto() {
        return mCoverPhoto;
    }

    public long getPlaysCount() {
        return mPlaysCount;
    }

    public int getRank() {
        return mRank;
    }

    /**
     * Profile.toString prefixes its own output with this string, so changes here show up in both.
     */
    @Override
    public String toString() {
        return "User{" +
                "mUserPk=" + mUserPk +
                ", mPicture='" + mPicture + '\'' +
                ", mFirstName='" + mFirstName + '\'' +
                ", mLastName='" + mLastName + '\'' +
                ", mBio='" + mBio + '\'' +
                ", mFacebookId=" + mFacebookId +
                ", mUserName='" + mUserName + '\'' +
                ", mCoverPhoto='" + mCoverPhoto + '\'' +
                ", mPlaysCount=" + mPlaysCount +
                ", mRank=" + mRank +
                '}';
    }
}
