package com.talrotor.attendance.secugen.Util;

/**
 * The user's profile, as BaseActivity saves and loads it.
 */
public class User {
    private String id;
    private String name;

    public User(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
