package com.alvovan.lib.listeners;

import com.alvovan.lib.server.listeners.RequestListener;

/**
 * Answer of LoginManager.login. On success the data is the logged in user's Profile.
 */
public interface LoginListener extends RequestListener {
}
