/** Stand-in for the Google Mobile Ads SDK, which is not served here: only what AdMobManager calls. */
package com.google.android.gms.ads.rewarded;

/**
 * A class without getType here, whereas the SDK's RewardItem is an interface with getType.
 */
public class RewardItem {
    private final int amount;

    public RewardItem(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }
}
