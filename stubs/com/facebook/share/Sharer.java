// Stand-in for the Facebook SDK's Sharer: holds the result type a share callback receives.
package com.facebook.share;

public interface Sharer {
    final class Result {
        private final String postId;

        public Result(String postId) { this.postId = postId; }

        /** The id of the created post, or null when the share screen returned none. */
        public String getPostId() { return postId; }
    }
}
