/*
 * Key names and status values for server requests and replies, plus integer codes for sticker
 * layers.
 */
package com.alvovan.lib.common;

public class ServerParams {
	public static final String KEY_RESULT = "result";
	public static final String KEY_SUCCESS = "success";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_AUTH = "auth";
	public static final String KEY_DATA = "data";
	public static final String STATUS_SUCCESS = "success";
	public static final String STATUS_FAILED = "failed";
	public static final String ANDROID_CLIENT = "Android";
	public static final String VERSION = "ver";
	public static final String TOKEN = "token";
	public static final String UNLIKE = "unlike";


	/**
	 * The layer codes are not consecutive: 2 is skipped, and foreground is 3.
	 */
	public static final int STICKER_SPRITE = 0;
	public static final int STICKER_BACKGROUND = 1;
	public static final int STICKER_FOREGROUND = 3;

	public static final String BUNDLE_ID = "bundle_id";

}
