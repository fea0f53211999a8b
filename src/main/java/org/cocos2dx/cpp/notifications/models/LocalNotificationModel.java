/*
 * Data holder for one local notification, mapped to JSON through snake_case @SerializedName
 * fields, each marked @Expose. The constructor sets everything except the alarm request codes.
 * Those start as an empty list, are appended one at a time, and can be emptied in place.
 */
package org.cocos2dx.cpp.notifications.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A scheduled local notification, saved with Gson. It keeps the request codes of the alarms set
 * for it, so that they can be cancelled.
 */
public class LocalNotificationModel {

    @SerializedName("id")
    @Expose
    private long id;

    @SerializedName("timestamp")
    @Expose
    private long timestamp;

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("body")
    @Expose
    private String body;

    @SerializedName("sound_name")
    @Expose
    private String soundName;

    @SerializedName("badge_number")
    @Expose
    private int badgeNumber;

    @SerializedName("is_delta")
    @Expose
    private boolean isDelta;

    /**
     * The initializer runs only through the constructor; with no no-argument constructor, Gson
     * leaves this field as the JSON gives it, null when alarm_ids is absent.
     */
    @SerializedName("alarm_ids")
    @Expose
    private List<Integer> alarmIDs = new ArrayList<Integer>();

    public LocalNotificationModel(long id, long timestamp, String title, String body, String soundName,
                                  int badgeNumber, boolean isDelta) {
        this.id = id;
        this.timestamp = timestamp;
        this.title = title;
        this.body = body;
        this.soundName = soundName;
        this.badgeNumber = badgeNumber;
        this.isDelta = isDelta;
    }

    public long getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getSoundName() {
        return soundName;
    }

    public int getBadgeNumber() {
        return badgeNumber;
    }

    public boolean isDelta() {
        return isDelta;
    }

    /**
     * Appends one alarm request code; duplicates are kept.
     */
    public void addNotificationID(int alarmID) {
        alarmIDs.add(alarmID);
    }

    public List<Integer> getAlarmIDs() {
        // Returns the live list, so a caller's changes alter this model.
        return alarmIDs;
    }

    /**
     * Empties the same list object, so a list taken earlier from getAlarmIDs is emptied as well.
     */
    public void clearAlarmIDs() {
        alarmIDs.clear();
    }
}
