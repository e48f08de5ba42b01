/*
 * Launcher activity that colours its action bar from the config and fills the whole content area
 * with the account fragment for the configured forum module. showAccount builds that fragment with
 * the module id. refreshNavigation runs showAccount again when a sign-in or sign-up screen returns
 * RESULT_OK, so the fragment reloads under the new login. onCreate must set appContext before
 * showAccount runs.
 */
package com.wellaren.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.account.ForumAccountFragment;

/**
 * The launcher: shows the account screen of the configured forum module.
 */
public final class MainActivity extends AppCompatActivity
{
    private ApplicationContext appContext;

    @Override
    protected final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        appContext = (ApplicationContext) getApplicationContext();
        // Color.parseColor throws IllegalArgumentException for text it can't read, so
        // ActionBarBgColor must be a colour string such as #RRGGBB.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(appContext.configManager.config.ActionBarBgColor)));
        // On recreation the fragment manager brings back the fragment it had, so a fragment is
        // added only on a first start.
        if (savedInstanceState == null) {
            showAccount();
        }
    }

    /**
     * Rebuilds the options menu and shows a fresh account screen, so its cards load again.
     */
    public final void refreshNavigation()
    {
        supportInvalidateOptionsMenu();
        showAccount();
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 3: sign in, 7: sign up
        if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK) {
            refreshNavigation();
        }
    }

    private void showAccount()
    {
        Bundle arguments = new Bundle();
        // ForumSignInActivity reads its module id from its intent under this same key.
        arguments.putLong("ARG_MODULE_ID", appContext.configManager.config.ForumModuleId);
        ForumAccountFragment fragment = new ForumAccountFragment();
        fragment.setArguments(arguments);
        // replace drops any earlier account fragment, which is how refreshNavigation gets a fresh
        // one.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
