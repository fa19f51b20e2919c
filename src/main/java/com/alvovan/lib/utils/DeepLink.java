package com.alvovan.lib.utils;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A link of the example.deeplink scheme that the app knows: its action (the link's host, e.g.
 * web_search) and the whole link. DeepLinksManager builds them; ArtistActivity reads the
 * "deeplink" extra.
 */
public class DeepLink implements Parcelable {

	public enum Action {
		MARKET_SEARCH,
		WEB_SEARCH,
		APPSTORE_POPUP,
		NEWS,
		CREATION_PACK
	}

	private final Action mAction;
	private final Uri mUri;

	public DeepLink(Action action, Uri uri) {
		mAction = action;
		mUri = uri;
	}

	public Action getAction() {
		return mAction;
	}

	public Uri getUri() {
		return mUri;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mAction.name());
		dest.writeString(mUri.toString());
	}

	public static final Parcelable.Creator<DeepLink> CREATOR = new Parcelable.Creator<DeepLink>() {
		@Override
		public DeepLink createFromParcel(Parcel source) {
			return new DeepLink(Action.valueOf(source.readString()), Uri.parse(source.readString()));
		}

		@Override
		public DeepLink[] newArray(int size) {
			return new DeepLink[size];
		}
	};
}
