// Stand-in for Firebase sign-in, which can't be had here. The signed-in user is the one that the
// system properties signin.email and signin.name give; with no signin.email nobody is signed in.
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        String email = System.getProperty("signin.email");
        return email == null ? null : new FirebaseUser(email, System.getProperty("signin.name", ""));
    }
}
