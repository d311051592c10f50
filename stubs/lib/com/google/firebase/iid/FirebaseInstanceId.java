package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id, which is not served here: it gives this install a push
 * token, made once and kept while the app runs. No message is ever pushed.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * The token is never null and is made again each time the process starts, unlike Firebase,
     * whose getToken gives null until a token has been made.
     */
    public String getToken() {
        return token;
    }
}
