/*
 * ForumManager.getStatistics fills this in; success defaults to false, so only a call that sets it
 * reports success.
 */
package com.wellaren.service.forum;

/**
 * A server call's outcome: success with its data, or failure with the server's message.
 */
public final class ResultWrapper<T>
{
    public boolean success;
    public String message;
    public T data;
}
