/* Stand-in for the Facebook SDK (not available here): nobody is ever logged in, login never succeeds, nothing is shared. */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) { super(message); }
}
