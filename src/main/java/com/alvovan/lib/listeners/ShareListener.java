package com.alvovan.lib.listeners;

/**
 * Steps of ShareUtils.shareGame that need the calling screen.
 */
public interface ShareListener {

    void onLoginNeeded();

    void onUploadToServerNeeded();

    void onGetDescriptionStart();

    void onGetDescriptionFinished();
}
