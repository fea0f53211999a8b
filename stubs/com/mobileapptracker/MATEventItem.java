// Stand-in for the MAT tracking SDK's event item: one purchased item.
package com.mobileapptracker;

public class MATEventItem {

    private final String mItem;
    private double mUnitPrice;
    private int mQuantity;
    private double mRevenue;

    public MATEventItem(String item) {
        mItem = item;
    }

    public MATEventItem withUnitPrice(double unitPrice) {
        mUnitPrice = unitPrice;
        return this;
    }

    public MATEventItem withQuantity(int quantity) {
        mQuantity = quantity;
        return this;
    }

    public MATEventItem withRevenue(double revenue) {
        mRevenue = revenue;
        return this;
    }

    @Override
    public String toString() {
        return mItem + " " + mQuantity + " x " + mUnitPrice + " = " + mRevenue;
    }
}
