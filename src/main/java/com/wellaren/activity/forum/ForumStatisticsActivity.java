/*
 * Hosts the statistics fragment in the whole content area, with the action bar coloured from the
 * config as in MainActivity. The intent's extras become the fragment's arguments unchanged, so the
 * starter's ARG_MODULE_ID reaches the fragment as it was sent.
 */
package com.wellaren.activity.forum;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.account.ForumStatisticsFragment;

/**
 * Shows the statistics screen of the forum module given in the intent's extras.
 */
public final class ForumStatisticsActivity extends AppCompatActivity
{
    @Override
    protected final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(appContext.configManager.config.ActionBarBgColor)));
        // A recreated activity keeps the fragment the fragment manager restored, so a new fragment
        // is added only on a first start.
        if (savedInstanceState == null) {
            ForumStatisticsFragment fragment = new ForumStatisticsFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
