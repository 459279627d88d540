// Stand-in for the Google Mobile Ads reward item: the reward a viewer earned (the app reads nothing
// of it).
package com.google.android.gms.ads.rewarded;

public class RewardItem {
    RewardItem() {
    }
}
