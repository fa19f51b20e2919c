package com.alvovan.lib.server.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A sticker pack of the store: a name, an icon and its stickers. Image fields hold full URLs.
 */
public class StickerPack {

    @SerializedName("pk")
    private int mPk;

    @SerializedName("name")
    private String mName;

    @SerializedName("icon")
    private String mIcon;

    @SerializedName("stickers")
    private ArrayList<Sticker> mStickers;

    public int getPk() {
        return mPk;
    }

    public String getName() {
        return mName;
    }

    public String getIcon() {
        return mIcon;
    }

    public ArrayList<Sticker> getStickers() {
        return mStickers;
    }

    /**
     * One sticker: its image and its type (ServerParams.STICKER_SPRITE, STICKER_BACKGROUND or
     * STICKER_FOREGROUND).
     */
    public static class Sticker {

        @SerializedName("image")
        private String mImage;

        @SerializedName("type")
        private int mType;

        public String getImage() {
            return mImage;
        }

        public int getType() {
            return mType;
        }
    }

    @Override
    public String toString() {
        return "StickerPack{" +
                "mPk=" + mPk +
                ", mName='" + mName + '\'' +
                ", mStickers=" + mStickers +
                '}';
    }
}
