/*
 * Answers a JAAS login module's callbacks with the user name and password fixed at construction.
 */
package com.intel.console.server.login;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Hands a fixed user name and password to a JAAS login module through its name and password
 * callbacks.
 */
public class DcmLoginCallbackHandler implements CallbackHandler {

    private final String name;
    private final String password;

    public DcmLoginCallbackHandler(String name, String password) {
        this.name = name;
        this.password = password;
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            // Callbacks are filled in the order given. Any callback kind other than name or
            // password aborts the whole call with UnsupportedCallbackException. A null password is
            // passed on as null, and otherwise every password callback gets its own char array.
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(name);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
