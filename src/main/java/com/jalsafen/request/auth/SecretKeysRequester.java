package com.jalsafen.request.auth;

import android.support.annotation.NonNull;

/**
 * Implemented by the application object to supply the secret keys of the client.
 */
public interface SecretKeysRequester {

    @NonNull
    SecretKeys getSecretKeys();
}
