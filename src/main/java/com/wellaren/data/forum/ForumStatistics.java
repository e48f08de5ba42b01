/*
 * Counts from the statistics call, boxed so that an absent count (null) stays distinct from a real
 * zero.
 */
package com.wellaren.data.forum;

/**
 * A forum's counts; a count the server did not send stays null.
 */
public final class ForumStatistics
{
    public Long totalThreads;
    public Long totalPosts;
    public Long totalMembers;
    public Long activeMembers;
    public Long totalOnline;
    public Long guestOnline;
}
