/*
 * Application subclass that builds the shared config, credential store and forum manager at
 * start-up; screens reach them by casting getApplicationContext().
 */
package com.wellaren.context;

import android.app.Application;

import com.wellaren.config.ConfigManager;
import com.wellaren.data.CredentialStore;
import com.wellaren.service.forum.ForumManager;

/**
 * The application: holds the config, the forum manager and the credential store the screens share.
 */
public final class ApplicationContext extends Application
{
    public ConfigManager configManager;
    public ForumManager forumManager;
    public CredentialStore credentialStore;

    @Override
    public final void onCreate()
    {
        super.onCreate();

        // Order matters: ForumManager takes the two objects built before it, and a config that
        // can't be read throws out of onCreate here.
        configManager = new ConfigManager(this);
        credentialStore = new CredentialStore(this);
        forumManager = new ForumManager(configManager, credentialStore);
    }
}
