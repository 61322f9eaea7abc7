package com.obsanix.squared.connected.utils;

/**
 * One diary row: a header text, or an entry with its time, description, and start and end dates in
 * seconds (as text). Headers carry empty dates.
 */
public class DatesObject {
    private final String header;
    private final String time;
    private final String desc;
    private final String startDate;
    private final String endDate;

    public DatesObject(String header, String time, String desc, String startDate, String endDate) {
        this.header = header;
        this.time = time;
        this.desc = desc;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getHeader() {
        return header;
    }

    public String getTime() {
        return time;
    }

    public String getDesc() {
        return desc;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }
}
