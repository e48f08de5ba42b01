/*
 * Sends exceptions to the Android log under the tag ErrorLogger.
 */
package com.wellaren.util;

import android.util.Log;

public final class ErrorLogger
{
    /**
     * Logs the exception with its stack trace.
     */
    public static void log(Exception ex)
    {
        // String.valueOf turns a null message into the text "null", so the log message is never
        // null.
        Log.e("ErrorLogger", String.valueOf(ex.getMessage()), ex);
    }
}
