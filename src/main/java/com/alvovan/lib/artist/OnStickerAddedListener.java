package com.alvovan.lib.artist;

/**
 * Receives a sticker chosen in the sticker panels. Type 0 stickers are movable, any other type is
 * a background.
 */
public interface OnStickerAddedListener {
	void onStickerImageAdded(StickerImage sticker);
}
