/*
 * Loads four settings from assets/config.json once, in the constructor, into the public config
 * object that the app reads directly. Any failure becomes one IllegalStateException: a missing
 * file, bad JSON, or a key that is absent or not numeric.
 */
package com.wellaren.config;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Reads the app's settings from assets/config.json.
 */
public final class ConfigManager
{
    /**
     * The fields are public and writable, and ForumManager reads ForumUrl on every request, so a
     * change takes effect on the next call.
     */
    public final Config config = new Config();

    /**
     * The settings: colours ("DARK" or any other primary background; the action bar colour) and the
     * forum module with the URL of its server.
     */
    public static final class Config
    {
        public String PrimaryBgColor;
        public String ActionBarBgColor;
        public long ForumModuleId;
        public String ForumUrl;
    }

    public ConfigManager(Context context)
    {
        try {
            InputStream in = context.getAssets().open("config.json");
            // The \\A delimiter matches only at the start of the input, so next() returns the
            // whole file; an empty file makes next() throw, and the catch below wraps that too.
            JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            in.close();
            config.PrimaryBgColor = json.getString("PrimaryBgColor");
            config.ActionBarBgColor = json.getString("ActionBarBgColor");
            config.ForumModuleId = json.getLong("ForumModuleId");
            config.ForumUrl = json.getString("ForumUrl");
        }
        catch (Exception ex) {
            throw new IllegalStateException("assets/config.json can't be read", ex);
        }
    }
}
