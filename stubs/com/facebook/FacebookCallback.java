/* Stand-in for the Facebook SDK (not available here): nobody is ever logged in, login never succeeds, nothing is shared. */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
