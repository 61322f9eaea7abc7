package com.obsanix.squared.connected.utils;

/**
 * One row of the messages list: the sender's name, the school, the message text, the thread's id
 * and its count of unread messages (-1 when not counted).
 */
public class Messages {
    private String name;
    private String school;
    private String message;
    private String messageID;
    private Integer unreadCount;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public Integer getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(Integer unreadCount) {
        this.unreadCount = unreadCount;
    }
}
