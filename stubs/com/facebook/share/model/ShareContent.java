// Stand-in for the Facebook SDK's ShareContent: the base of what a ShareDialog shares.
package com.facebook.share.model;

import android.net.Uri;

public abstract class ShareContent {
    private final Uri contentUrl;

    ShareContent(Uri contentUrl) { this.contentUrl = contentUrl; }

    /** The shared link, or null when the content has none. */
    public Uri getContentUrl() { return contentUrl; }
}
