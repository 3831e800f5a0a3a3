package com.taltezo.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases that the user owns, as queried from Google Play.
 */
public class Inventory {
    final List<Purchase> mPurchases = new ArrayList<>();

    public List<Purchase> getAllPurchases() {
        // The live list, not a copy; changes to it change the inventory.
        return mPurchases;
    }

    void addPurchase(Purchase p) {
        mPurchases.add(p);
    }
}
