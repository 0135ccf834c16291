package com.bravolix.hub.app;

import android.content.Context;
import android.text.TextUtils;

import com.bravolix.hub.R;
import com.bravolix.hub.WebaApp;
import com.bravolix.hub.util.MiscUtils;

/** Class that describes current hub account. */
public class Account2
{
	/** User account identifier. */
    public long id = -1L;
    
    /** Account name (or nick). */
    public String name;
    
    /** Email address. */
    public String email;
    
    /** Account token. */
    public String token;
    
    /** Account secret. */
    public String secret;
    
    /** Avatar URL. */
    public String avatarUrl;
    
    /** Current account type. One of Account2.TYPE_* constants. */
    public byte type;

	// Constant data.
    
    /** Accepted length range of user credentials. */
    public static int MIN_PASSWORD_LENGTH = 6, MAX_PASSWORD_LENGTH = 20;

	// Builtin account types.
    
    /** Bravolix account. */
    public final static byte TYPE_BRAVOLIX = 1;
    
    /** Facebook account. */
    public final static byte TYPE_FACEBOOK = 2;
    
    /** Twitter account. */
    public final static byte TYPE_TWITTER = 3;
    
    /** Offline Bravolix account. */
    public final static byte TYPE_OFFLINE_BRAVOLIX_ACCOUNT = 4;
    
    /** Guest account. */
    public static final byte TYPE_GUEST = 5;

	// Constructors.
    
    /** Construct a new instance. */
	public Account2(String name, String email, byte type)
	{
		// Token, secret and avatar URL start empty, not null, so the AccountStatus checks report
		// false for a new account.
		this.name = name;
		this.email = email;
		this.type = type;
		this.token = "";
        this.secret = "";
        this.avatarUrl = "";
    }

	// Static operations.

    /** Creates an offline guest user account. */
    public static Account2 createGuest(Context context)
    {
        // The name comes from a string resource and the email is empty, so getDisplayName shows
        // the localized guest label.
        return new Account2(context.getResources().getString(R.string.Guest), "", TYPE_GUEST);
    }

	/** Formats the email of an account of the given type; the email is returned unchanged. */
    public static String formatEmail(byte type, String username)
    {
        return username;
    }

    /** Parses a persisted string to extract account information. */
	public static Account2 parseAccount(WebaApp app, String persistedString)
    {
        // Null, empty or unknown-prefix input returns null, so callers must handle a missing
        // account.
        if (!TextUtils.isEmpty(persistedString))
        {
            if (persistedString.startsWith("bravolix:"))
            {
                persistedString = persistedString.substring(9);
                return new Account2("", persistedString, TYPE_BRAVOLIX);
            }
            else if (persistedString.startsWith("facebook:"))
            {
                persistedString = persistedString.substring(9);
                return new Account2("", persistedString, TYPE_FACEBOOK);
            }
            else if (persistedString.startsWith("twitter:"))
            {
                persistedString = persistedString.substring(8);
                return new Account2("", persistedString, TYPE_TWITTER);
            }
            else if (persistedString.startsWith("offline_bravolix:"))
            {
                // "offline_bravolix:" has 17 characters.
                persistedString = persistedString.substring(17);
                return new Account2("", persistedString, TYPE_OFFLINE_BRAVOLIX_ACCOUNT);
            }
            else if (persistedString.startsWith("offline_guest:"))
            {
                // Any text after the guest prefix is ignored, and a new guest is built from
                // resources.
                return Account2.createGuest(app);
            }
        }
        return null;
    }

    /** Checks that user-provided credentials have acceptable length. */
    public static boolean isValidLength(String value)
    {
        // Both bounds are inclusive, so 6 and 20 characters pass and 5 or 21 fail. A null value
        // throws here.
        int len = value.length();
        return (MIN_PASSWORD_LENGTH <= len && len <= MAX_PASSWORD_LENGTH);
    }

    /** Checks if the specified credentials can qualify as an email address. */
    public static boolean isValidEmail(String value)
    {
        return MiscUtils.isEmail(value);
    }


	// Public operations.

    /** Checks if current account has a valid email address. */
    public boolean hasValidEmail()
    {
        return isValidEmail(email);
    }

	/** Display name for current account. */
    public String getDisplayName()
    {
        // Accounts parsed from a persisted string have an empty name, so they display their email.
        return (!TextUtils.isEmpty(name) ? name : email);
    }

    /** Offline mode label for current account type. */
    public String getOfflineLabel(Context context)
    {
        // Every type other than offline Bravolix gets an empty label.
        String value = "";
        if (type == TYPE_OFFLINE_BRAVOLIX_ACCOUNT)
        {
            value = context.getResources().getString(R.string.WorkingOffline);
        }
        return value;
    }

    /** For a text email representation for the current user account, with the type prefix parseAccount reads. */
    public String getEmailText()
    {
        return new String[] { "", "bravolix:", "facebook:", "twitter:", "offline_bravolix:", "offline_guest:" }[type] + Account2.formatEmail(type, email);
    }

    /** For a text email representation for the current account type. */
    public String getTypeEmail()
    {
        // Offline Bravolix accounts are formatted as Bravolix. Because formatEmail returns its
        // input, this gives the same text as getEmailText.
        return Account2.formatEmail((type == TYPE_OFFLINE_BRAVOLIX_ACCOUNT) ? TYPE_BRAVOLIX : type, email);
    }
}
