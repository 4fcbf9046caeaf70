// Stand-in for Play Billing (com.android.billingclient.api.Purchase). The stand-in BillingClient never
// makes one; only a test class in this package can (the constructor is package-private).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class Purchase {
    private final String packageName;
    private final ArrayList<String> skus;
    private final String purchaseToken;

    Purchase(String packageName, List<String> skus, String purchaseToken) {
        this.packageName = packageName;
        this.skus = new ArrayList<>(skus);
        this.purchaseToken = purchaseToken;
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return false;
    }

    public ArrayList<String> getSkus() {
        return skus;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getPackageName() {
        return packageName;
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }
}
