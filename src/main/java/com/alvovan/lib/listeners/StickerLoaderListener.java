package com.alvovan.lib.listeners;

/**
 * Told when the sticker packs could not be loaded.
 */
public interface StickerLoaderListener {

    void onLoadingError();
}
