/*
 * Checks ForumSignInActivity against the local forum server. A good login must finish the screen
 * with RESULT_OK, store the name and switch the main screen to its signed-in rows. An empty name
 * or a wrong password must leave no login held or stored.
 */
package com.wellaren.activity.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.learn.astrology.krschannel.R;
import com.wellaren.ForumTestBase;
import com.wellaren.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ForumSignInActivityTest extends ForumTestBase
{
    private static ForumSignInActivity signIn(Intent intent, String name, String password)
    {
        // Fills in the fields and submits without waiting, so the sign-in task may still be
        // running when this returns.
        ForumSignInActivity activity = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.user_name)).setText(name);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in).performClick();
        return activity;
    }

    @Test
    public void signInKeepsLoginAndMainShowsSignedInRows() throws Exception
    {
        startForum(1);
        MainActivity main = startMain();
        tapRow(main.findViewById(R.id.card_account), "Sign in");
        // Reuses the intent the account screen started for a result, so the sign-in gets the
        // module id that screen chose.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ForumSignInActivity activity = signIn(intent, "alice", "secret");
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("alice", app.credentialStore.getLoginName(app.forumManager.getForumInfo(1)));
        // Robolectric matches the intent to the request code it was started with, so
        // MainActivity.onActivityResult gets that code and calls refreshNavigation.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        waitUntil(() -> texts(main.findViewById(R.id.card_account)).equals("alice|Messages|Conversations|Profile|Sign out"));
    }

    @Test
    public void emptyNameAndWrongPasswordAreRefused() throws Exception
    {
        startForum(1);
        Intent intent = new Intent().putExtra("ARG_MODULE_ID", 1L);
        ForumSignInActivity activity = signIn(intent, "", "secret");
        // The empty name is caught on tap, before any task runs, so the toast is already there
        // without waiting.
        assertEquals("Enter your user name.", ShadowToast.getTextOfLatestToast());
        // No task ran, so setCredentials was never called.
        assertFalse(app.forumManager.hasCredentials());

        activity = signIn(intent, "alice", "wrong");
        // The server's refusal text reaches the toast through request's IOException and
        // SignInTask's message.
        waitUntil(() -> "Wrong user name or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        // SignInTask's failure branch set the held credentials back to null.
        assertFalse(app.forumManager.hasCredentials());
        // Nothing was stored, and each test's fresh application starts with an empty store.
        assertNull(app.credentialStore.getLoginName(app.forumManager.getForumInfo(1)));
    }
}
