// Stand-in for the Play Store's in-app review API: the token of one review flow (see ReviewManager).
package com.google.android.play.core.review;

public class ReviewInfo {
}
