package com.elsazo.safewatch_kiddo.items;

public class ItemMessage {

    // "watch" for a message from the watch, else the phone user's name
    private String sender = "";
    // "message", "audio_msg" or "image_msg"
    private String type = "";
    // the text, or the file name of an audio or image message
    private String messageText = "";
    // "yyyy-MM-dd HH:mm:ss"
    private String date = "";

    public ItemMessage() {

    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
