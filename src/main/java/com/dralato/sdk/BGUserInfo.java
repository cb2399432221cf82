package com.dralato.sdk;

/**
 * A BGUserInfo contains information about a Goji Play user.
 */
@SuppressWarnings("UnusedDeclaration")
public class BGUserInfo
{
    /**
     * The user's ID.
     */
    public String userId;

    /**
     * The user's username.
     */
    public String userName;
}
