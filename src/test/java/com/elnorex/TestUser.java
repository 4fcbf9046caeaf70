package com.elnorex;

import com.parse.ParseException;
import com.parse.ParseUser;

/** A new user on the Parse server of stubs/server, logged in on the device. */
public final class TestUser {
    private TestUser() {
    }

    public static ParseUser signUp() throws ParseException {
        ParseUser user = new ParseUser();
        user.setUsername("u" + System.nanoTime());
        user.setPassword("pw");
        user.signUp();
        return user;
    }
}
