// Stand-in for the MAT tracking SDK's event: the values a measured event carries.
package com.mobileapptracker;

import java.util.List;

public class MATEvent {

    private final String mName;
    private List<MATEventItem> mItems;
    private double mRevenue;
    private String mCurrencyCode;
    private String mAdvertiserRefId;

    public MATEvent(String name) {
        mName = name;
    }

    public MATEvent withEventItems(List<MATEventItem> items) {
        mItems = items;
        return this;
    }

    public MATEvent withRevenue(double revenue) {
        mRevenue = revenue;
        return this;
    }

    public MATEvent withCurrencyCode(String currencyCode) {
        mCurrencyCode = currencyCode;
        return this;
    }

    public MATEvent withAdvertiserRefId(String advertiserRefId) {
        mAdvertiserRefId = advertiserRefId;
        return this;
    }

    @Override
    public String toString() {
        return mName + " revenue=" + mRevenue + " currency=" + mCurrencyCode
                + " ref=" + mAdvertiserRefId + " items=" + mItems;
    }
}
