/*
 * Lets Android's account system bind to the app's authenticator. Only adding an account does
 * anything: the system gets back an Intent for AuthenticatorActivity, carrying the response object
 * so that screen can report the result.
 */
package com.ixnezo.shoushua.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The account type (Constants.ACCOUNT_TYPE) that AuthenticatorActivity adds the signed-in phone under; adding
 * one from Settings opens the login screen.
 */
public class AuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // A new Authenticator is built for each bind, and the system talks to it through the
        // returned binder.
        return new Authenticator(this).getIBinder();
    }

    private static class Authenticator extends AbstractAccountAuthenticator {
        /**
         * Kept to build the Intent that opens the login screen.
         */
        private final Context context;

        Authenticator(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) {
            Bundle result = new Bundle();
            // Returning KEY_INTENT tells AccountManager to start that activity rather than expect
            // an account right away. The attached response lets the activity deliver the finished
            // account back.
            result.putParcelable(AccountManager.KEY_INTENT, new Intent(context, AuthenticatorActivity.class)
                    .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response));
            return result;
        }

        /**
         * This method and the ones below return null, so editing, confirming, tokens, credential
         * updates and feature checks give the caller no result.
         */
        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                   Bundle options) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                        Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            return null;
        }
    }
}
