/*
 * Stand-in for Google Play billing, which is not rebuilt here. It always answers unpaid; only a
 * test's own call to setPaid changes that, and no part of the app calls it.
 */
package com.android.vending.billing;

public final class PlayBilling {
    private static boolean paid = false;

    private PlayBilling() {
    }

    /** Returns whether the purchase of the product was made. */
    public static boolean purchase(String productId) {
        return paid;
    }

    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }
}
