/*
 * Stand-in for com.google.android.gms.auth.GoogleAuthUtil of Google Play services (auth), which no
 * registry here serves. Only what the app calls. Tokens come from the host's AccountManager, so
 * they exist only for a "com.google" account the device (or a test's shadow) has.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

/**
 * OAuth2 tokens for Google accounts, asked of the AccountManager with the scope (such as
 * "oauth2:https://www.googleapis.com/auth/drive.file") as the token type. These calls block, so
 * they belong on a background thread.
 */
public final class GoogleAuthUtil {
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        return getToken(context, accountName, scope, null);
    }

    /**
     * Fails with a GoogleAuthException when the device has no Google account of that name, with
     * a UserRecoverableAuthException when the account's authenticator wants the user first (its
     * intent), and with an IOException when the authenticator cannot be reached.
     */
    public static String getToken(Context context, String accountName, String scope, Bundle extras)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        final AccountManager accountManager = AccountManager.get(context);
        Account account = null;
        for (Account candidate : accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (candidate.name.equals(accountName)) {
                account = candidate;
                break;
            }
        }
        if (account == null) {
            throw new GoogleAuthException("BadUsername");
        }
        final Bundle result;
        try {
            result = accountManager.getAuthToken(account, scope, extras, false, null, null)
                    .getResult();
        } catch (OperationCanceledException | AuthenticatorException e) {
            throw new GoogleAuthException(e.getMessage());
        }
        final String token = result.getString(AccountManager.KEY_AUTHTOKEN);
        if (token != null) {
            return token;
        }
        final Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
        if (intent != null) {
            throw new UserRecoverableAuthException("NeedPermission", intent);
        }
        throw new GoogleAuthException("No token for " + scope);
    }

    /**
     * Drops the token from the AccountManager's cache, so the next getToken asks for a new one.
     */
    public static void clearToken(Context context, String token)
            throws GoogleAuthException, IOException {
        AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }
}
