package com.bravolix.hub.app;

import android.text.TextUtils;

/** Describes what the current hub account is allowed to do. */
public class AccountStatus
{
	/** Current account. */
	public Account2 account;
	
	// Constructors.
	
	  /** Constructs a new instance for given account. */
    public AccountStatus(Account2 account)
    {
    	this.account = account;
    }

	// Public operations.
	
    /** Checks if current user is allowed to log onto a hub. */
    public boolean isLoginAllowed()
    {
    	// Depends on the order of the type constants: Bravolix, Facebook and Twitter (1 to 3)
    	// pass, while offline Bravolix (4) and guest (5) are refused.
    	return (account.type <= Account2.TYPE_TWITTER);
    }

    /** Checks if the account is not a guest account. */
    public boolean isNotOffline()
    {
        // Offline Bravolix accounts still count as not offline here.
        return (account.type != Account2.TYPE_GUEST);
    }
    
    /** Checks if account has a token. */
    public boolean hasEmail()
    {
    	return !TextUtils.isEmpty(account.token);
    }

    /** Checks if account has a secret. */
    public boolean hasUsername()
    {
    	return !TextUtils.isEmpty(account.secret);
    }
}
