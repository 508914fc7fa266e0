/*
 * Mutable record for one captured notification: its key, title and text, the time held as three
 * separate strings, a location address and coordinate string, the source package and app label,
 * and two integer counters. Every field is public, so the accessors are only one way to reach the
 * data, and no method here validates, converts or checks anything.
 */
package com.vallerio.notificationhub.model;

public class NotificationInfo {

    public String notiKey;
    public String title;
    public String description;
    public String date;
    /**
     * date, longDate and shortDate are all plain strings; nothing in this class parses them or
     * keeps them consistent with each other.
     */
    public String longDate;
    public String shortDate;
    public String address;
    public String latLng;
    public String packageName;
    public String appName;
    /**
     * Both counters default to 0 until set, because int fields start at zero.
     */
    public int interactionTime;
    public int appOpenCounter;

    public String getPackageName() {
        return packageName;
    }

    public void setInteractionTime(int interactionTime) {
        this.interactionTime = interactionTime;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getInteractionTime() {
        return interactionTime;
    }

    public void setAppOpenCounter(int appOpenCounter) {
        this.appOpenCounter = appOpenCounter;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getAppOpenCounter() {
        return appOpenCounter;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public void setLongDate(String longDate) {
        this.longDate = longDate;
    }

    public String getLongDate() {
        return longDate;
    }

    public void setShortDate(String shortDate) {
        this.shortDate = shortDate;
    }

    public String getShortDate() {
        return shortDate;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setLatLng(String latLng) {
        this.latLng = latLng;
    }

    public String getLatLng() {
        return latLng;
    }

    public void setNotiKey(String notiKey) {
        this.notiKey = notiKey;
    }

    @Override
    public String toString() {
        // Only package, app name, address and open counter are printed, joined by a comma and a
        // space. A null field appears as the text null, e.g. "pkg.a, null, null, 0".
        return packageName + ", " + appName + ", " + address + ", " + appOpenCounter;
    }


}
