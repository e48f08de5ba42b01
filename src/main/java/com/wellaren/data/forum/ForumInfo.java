/*
 * Per-module state that ForumManager fills from server answers and screens read. The flag checks
 * treat a missing config, a missing flag or any value other than "1" as off. A non-null user is
 * what counts as signed in.
 */
package com.wellaren.data.forum;

/**
 * What the app holds of one forum module: its config flags, the signed-in user and its statistics.
 * Each stays null until loaded.
 */
public final class ForumInfo
{
    /**
     * ForumManager keeps this object under this key, and CredentialStore builds its keys from it.
     */
    public final long moduleId;
    public Config config;
    public User user;
    public ForumStatistics statistics;

    /**
     * The forum's flags, each "1" when on.
     */
    public static final class Config
    {
        public String signUpEnabled;
        public String memberListEnabled;
        public String guestSearchEnabled;
        public String messageEnabled;
        public String conversationEnabled;
        public String restricted;
    }

    /**
     * The signed-in member.
     */
    public static final class User
    {
        public long userId;
        public String userName;
        public String avatarUrl;
    }

    public ForumInfo(long moduleId)
    {
        this.moduleId = moduleId;
    }

    public boolean isSignedIn()
    {
        // ForumManager.loadUser sets user to null before each attempt, so a failed or skipped
        // sign-in reads as not signed in.
        return user != null;
    }

    public boolean isGuestSearchEnabled()
    {
        return config != null && "1".equals(config.guestSearchEnabled);
    }

    public boolean isRestricted()
    {
        return config != null && "1".equals(config.restricted);
    }

    public boolean isMessageSupported()
    {
        return config != null && "1".equals(config.messageEnabled);
    }

    public boolean isConversationSupported()
    {
        return config != null && "1".equals(config.conversationEnabled);
    }
}
