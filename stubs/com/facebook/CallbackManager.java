/*
 * Stand-in for the Facebook SDK (not served by any registry): CallbackManager, which hands
 * activity results of the Facebook login screen back to the login callbacks. The stand-in
 * LoginButton logs in without starting any screen, so no activity result belongs to it.
 */
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private CallbackManager() {
    }

    /** Whether the result was one of Facebook's; never, here. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
