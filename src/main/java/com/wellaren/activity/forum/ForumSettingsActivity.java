package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/**
 * Opens with its title from the manifest; started from the account screen.
 */
public final class ForumSettingsActivity extends AppCompatActivity
{
}
