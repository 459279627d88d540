// Stand-in for the Facebook SDK's CallbackManager: it hands an activity result to the handler that
// LoginManager or ShareDialog registered on this same manager for the result's request code.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
    /** Returns false when nothing is registered on this manager for requestCode. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /** How LoginManager and ShareDialog register; a later handler replaces an earlier one. */
    void registerHandler(int requestCode, ResultHandler handler);

    interface ResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }

    final class Factory {
        private Factory() {}

        public static CallbackManager create() {
            return new CallbackManager() {
                private final Map<Integer, ResultHandler> handlers = new HashMap<>();

                @Override
                public synchronized boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    ResultHandler handler = handlers.get(requestCode);
                    if (handler == null) return false;
                    handler.onActivityResult(resultCode, data);
                    return true;
                }

                @Override
                public synchronized void registerHandler(int requestCode, ResultHandler handler) {
                    handlers.put(requestCode, handler);
                }
            };
        }
    }
}
