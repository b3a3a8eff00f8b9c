/*
 * Pairs a watch id string with a nickname; both start empty and are set through setters, with no
 * check that either one is filled.
 */
package com.elsazo.safewatch_kiddo.items;

public class WatchNickname {

    private String id = "";
    private String nickname = "";

    public WatchNickname() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
