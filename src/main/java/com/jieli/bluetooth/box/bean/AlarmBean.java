package com.jieli.bluetooth.box.bean;

/**
 * An alarm: time, name, the days it repeats on (bit 0 Monday to bit 6 Sunday) and whether it is on.
 */
public class AlarmBean {
    /**
     * hour and min are stored as given; nothing here checks their ranges.
     */
    private int hour;
    private int min;
    private String name;
    /**
     * One bit per day, e.g. Monday and Friday give 1 + 16 = 17; 0 means no repeat day.
     */
    private byte week;
    private boolean on;

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte getWeek() {
        return week;
    }

    public void setWeek(byte week) {
        this.week = week;
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }
}
