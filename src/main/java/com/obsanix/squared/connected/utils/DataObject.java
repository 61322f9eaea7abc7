package com.obsanix.squared.connected.utils;

/**
 * One row of the resources list: a section header has only a title and an empty url.
 */
public class DataObject {
    private final String title;
    private final String description;
    private final String url;

    public DataObject(String title, String description, String url) {
        this.title = title;
        this.description = description;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }
}
