/*
 * Stand-in for the Facebook SDK (not served by any registry): FacebookException, a failed
 * Facebook operation.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
