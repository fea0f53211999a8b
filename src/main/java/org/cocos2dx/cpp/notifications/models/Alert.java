/*
 * Holds the alert part of a notification payload as Gson maps it from JSON: a localization key,
 * its argument strings and a tag, each read back through a getter.
 */
package org.cocos2dx.cpp.notifications.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Alert {

    @SerializedName("loc-key")
    @Expose
    private String locKey;

    @SerializedName("loc-args")
    @Expose
    private List<String> locArgs  = new ArrayList<String>();

    @SerializedName("tag")
    @Expose
    private String tag;

    public String getLocKey() {
        return locKey;
    }

    public List<String> getLocArgs() {
        return locArgs;
    }

    public String getTag() {
        return tag;
    }
}
