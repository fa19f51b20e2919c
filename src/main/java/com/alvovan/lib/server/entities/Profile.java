/*
 * Profile extends User with the lists and counters that Gson fills from a profile JSON reply:
 * liked albums, own albums, followed users and following users. The counters are separate server
 * fields, not derived from the list sizes, and any list may be null when its key is absent.
 * isAlbumLiked checks a string album id against the pk of each liked album, and addLikedAlbum
 * appends locally without touching mLikedAlbumsCount.
 */
package com.alvovan.lib.server.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;

public class Profile extends User{

    @SerializedName("liked_albums")
    private ArrayList<AlbumStore> mLikedAlbums;

    @SerializedName("followed")
    private ArrayList<User> mFollowedList;

    @SerializedName("followed_count")
    private int mFollowedCount;

    @SerializedName("albums")
    private ArrayList<AlbumStore> mAlbums;

    @SerializedName("liked_albums_count")
    private int mLikedAlbumsCount;

    @SerializedName("following_count")
    private int mFollowingCount;

    @SerializedName("following")
    private ArrayList<User> mFollowingList;

    public ArrayList<AlbumStore> getLikedAlbums() {
        return mLikedAlbums;
    }

    public ArrayList<User> getFollowedList() {
        return mFollowedList;
    }

    public int getFollowedCount() {
        return mFollowedCount;
    }

    public ArrayList<AlbumStore> getAlbums() {
        return mAlbums;
    }

    public int getLikedAlbumsCount() {
        return mLikedAlbumsCount;
    }

    public int getFollowingCount() {
        return mFollowingCount;
    }

    public ArrayList<User> getFollowingList() {
        return mFollowingList;
    }

    /**
     * Returns false when there are no liked albums or the id is not a parseable long; e.g. "17"
     * matches an album whose getPk() is 17, while "abc" or null fall into the
     * NumberFormatException branch and give false.
     */
    public boolean isAlbumLiked(String albumId){

        boolean isLiked = false;
        if(mLikedAlbums == null){
            return isLiked;
        }
        try {
            long id = Long.parseLong(albumId);

            // Stops at the first album whose pk equals the parsed id.
            for(AlbumStore album: mLikedAlbums){
                if(album.getPk() == id){
                    isLiked = true;
                    break;
                }
            }
        }catch (NumberFormatException e){
            // no need to do anything.
        }

        return isLiked;
    }

    @Override
    public String toString() {
        return super.toString() +  " Profile{" +
                "mLikedAlbums=" + mLikedAlbums +
                ", mFollowedList=" + mFollowedList +
                ", mFollowedCount=" + mFollowedCount +
                ", mAlbums=" + mAlbums +
                ", mLikedAlbumsCount=" + mLikedAlbumsCount +
                ", mFollowingCount=" + mFollowingCount +
                ", mFollowingList=" + mFollowingList +
                '}';
    }

    /**
     * Null input is ignored and the list is created on demand because it may be null after
     * parsing; duplicates are not checked and the liked count field stays as the server sent it.
     */
    public void addLikedAlbum(AlbumStore albumStore) {
        if(albumStore != null){
            if(mLikedAlbums == null){
                mLikedAlbums = new ArrayList<AlbumStore>();
            }
            mLikedAlbums.add(albumStore);
        }
    }
}
