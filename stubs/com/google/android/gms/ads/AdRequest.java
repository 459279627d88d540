// Stand-in for the Google Mobile Ads ad request: carries no targeting, it only marks a request.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
