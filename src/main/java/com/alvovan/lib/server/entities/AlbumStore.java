/*
 * Gson fills the two fields from the JSON keys pk and name. The class itself never writes them
 * after parsing, and toString prints both.
 */
package com.alvovan.lib.server.entities;

import com.google.gson.annotations.SerializedName;

/**
 * An album (a game) as the store knows it.
 */
public class AlbumStore {

    @SerializedName("pk")
    private long mPk;

    @SerializedName("name")
    private String mName;

    public long getPk() {
        return mPk;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return "AlbumStore{" +
                "mPk=" + mPk +
                ", mName='" + mName + '\'' +
                '}';
    }
}
