/*
 * Reads and writes AccountManager credentials for accounts of one fixed type, matching an account
 * by an exact, case-sensitive comparison of its name with the email. storeCredentials creates or
 * updates the account and then stores the token that getAuthToken later returns.
 */
package com.bravolix.hub.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class AccountHelper {

	public static String getAuthToken(Context ctx, String email) {
		AccountManager mAccountManager = AccountManager.get(ctx);
		Account[] accounts = mAccountManager.getAccountsByType("com.bravolix.oarpowermeter");
		Account account = null;
		for (Account a : accounts) {
			if (a.name.equals(email)) {
				account = a;
				break;
			}
		}
		// peekAuthToken returns only a cached token. It yields null when no token was stored or no
		// account matches.
		return account != null ? mAccountManager.peekAuthToken(account, "com.bravolix.oarpowermeter.auth_token_type") : null;
	}

	public static void storeCredentials(Context ctx, String email, String password, String authToken) {
		AccountManager mAccountManager = AccountManager.get(ctx);

		Account[] accounts = mAccountManager.getAccountsByType("com.bravolix.oarpowermeter");
		Account account = null;
		for (Account a : accounts) {
			if (a.name.equals(email)) {
				account = a;
				break;
			}
		}

		// A new account gets the password on creation, and an existing one has its password
		// replaced.
		if (account == null) {
			account = new Account(email, "com.bravolix.oarpowermeter");
			mAccountManager.addAccountExplicitly(account, password, null);
		} else {
			mAccountManager.setPassword(account, password);
		}

		mAccountManager.setAuthToken(account, "com.bravolix.oarpowermeter.auth_token_type", authToken);
	}
}
