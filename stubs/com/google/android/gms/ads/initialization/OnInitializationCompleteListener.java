// Stand-in for the Google Mobile Ads initialization listener: told the status of every adapter.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
