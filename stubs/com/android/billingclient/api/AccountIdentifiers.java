// Stand-in for Play Billing's AccountIdentifiers: the obfuscated account id a purchase carries
// ("obfuscatedAccountId" in the purchase JSON), as Purchase.getAccountIdentifiers answers it.
package com.android.billingclient.api;

public final class AccountIdentifiers {
    private final String obfuscatedAccountId;

    AccountIdentifiers(String obfuscatedAccountId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    /** Null when the purchase JSON has no "obfuscatedAccountId" (only a profile id). */
    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }
}
