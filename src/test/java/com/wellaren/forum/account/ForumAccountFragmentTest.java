/*
 * Robolectric tests of the forum account screen shown inside MainActivity. Each test seeds the
 * forum through ForumTestBase with startForum and optional flag strings, may store a login, then
 * starts MainActivity and reads the account and forum cards back as text. Rows are tapped with
 * tapRow, and each started intent is checked for its target activity and ARG_MODULE_ID 1.
 * Sign-out, reloads and menu rebuilds finish asynchronously, so those tests poll with waitUntil
 * instead of asserting at once. Config fields and logins are set before startMain, or are followed
 * by refreshNavigation, so that the screen sees them when it builds its cards and menu.
 */
package com.wellaren.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.learn.astrology.krschannel.R;
import com.wellaren.ForumTestBase;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

public class ForumAccountFragmentTest extends ForumTestBase
{
    /**
     * Joins the two cards' texts with " / ", giving for example "Account|Sign in|Sign up /
     * Forum|People|Statistics". As the expected strings show, each card's texts come back joined
     * by "|" with the header title first.
     */
    private static String cards(Activity activity)
    {
        return texts(activity.findViewById(R.id.card_account)) + " / " + texts(activity.findViewById(R.id.card_forum));
    }

    /**
     * Every screen the fragment starts must carry the forum's module id. All tests here expect id
     * 1, so a missing extra reads as the default 0 and fails.
     */
    private static void assertStarted(Intent intent, Class<?> activity)
    {
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", 0));
    }

    /**
     * The card header's rendered title colour tells which theme's layout was inflated, light or
     * dark.
     */
    private static int titleColor(Activity activity)
    {
        return ((TextView) activity.findViewById(R.id.card_header_title)).getCurrentTextColor();
    }

    @Test
    public void startShowsSignedOutCardsInLightLayout() throws Exception
    {
        startForum(1);
        MainActivity activity = startMain();
        assertEquals("Account|Sign in|Sign up / Forum|People|Statistics", cards(activity));
        // The progress view must be hidden once the first load has filled the cards.
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals(app.getResources().getColor(R.color.theme_light_title), titleColor(activity));
    }

    @Test
    public void darkConfigPicksDarkLayouts() throws Exception
    {
        startForum(1);
        // This is set before startMain, so the fragment already sees the dark setting when it
        // first builds its cards.
        app.configManager.config.PrimaryBgColor = "DARK";
        assertEquals(app.getResources().getColor(R.color.theme_dark_title), titleColor(startMain()));
    }

    @Test
    public void storedLoginShowsSignedInCards() throws Exception
    {
        startForum(1);
        // A stored login makes the header show the user name instead of "Account", and replaces
        // Sign in and Sign up with the member rows.
        storeLogin("alice", "secret");
        assertEquals("alice|Messages|Conversations|Profile|Sign out / Forum|People|Statistics", cards(startMain()));
    }

    @Test
    public void flagsHideSignUpAndPeopleForGuests() throws Exception
    {
        // Each flag string switches one forum option off. With both off, a guest loses the Sign up
        // row and the People row.
        startForum(1, "signUpEnabled=0", "memberListEnabled=0");
        assertEquals("Account|Sign in / Forum|Statistics", cards(startMain()));
    }

    @Test
    public void signedInSeesPeopleWithoutMemberListAndRowsBySupport() throws Exception
    {
        // memberListEnabled=0 hides People only from guests, as the expected People row shows.
        // messageEnabled=0 drops the Messages row.
        startForum(1, "memberListEnabled=0", "messageEnabled=0");
        storeLogin("alice", "secret");
        assertEquals("alice|Conversations|Profile|Sign out / Forum|People|Statistics", cards(startMain()));
    }

    @Test
    public void restrictedForumHidesPeopleEvenSignedIn() throws Exception
    {
        // restricted=1 hides People from members too, while conversationEnabled=0 drops the
        // Conversations row.
        startForum(1, "restricted=1", "conversationEnabled=0");
        storeLogin("alice", "secret");
        assertEquals("alice|Messages|Profile|Sign out / Forum|Statistics", cards(startMain()));
    }

    @Test
    public void rowTapsStartScreensForTheModule() throws Exception
    {
        startForum(1);
        storeLogin("alice", "secret");
        MainActivity activity = startMain();
        tapRow(activity.findViewById(R.id.card_account), "Profile");
        // Each getNextStartedActivity call consumes one queued intent, so every tap must be
        // followed by exactly one read, in tap order.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertStarted(intent, ForumProfileActivity.class);
        // Profile opens on the signed-in member and passes the stored login's name together with
        // user id 1.
        assertEquals("alice", intent.getStringExtra("ARG_USER_NAME"));
        assertEquals(1L, intent.getLongExtra("ARG_USER_ID", 0));
        tapRow(activity.findViewById(R.id.card_account), "Messages");
        assertStarted(shadowOf(app).getNextStartedActivity(), ForumMessageActivity.class);
        tapRow(activity.findViewById(R.id.card_account), "Conversations");
        assertStarted(shadowOf(app).getNextStartedActivity(), ForumConversationActivity.class);
        tapRow(activity.findViewById(R.id.card_forum), "People");
        assertStarted(shadowOf(app).getNextStartedActivity(), ForumPeopleActivity.class);
        tapRow(activity.findViewById(R.id.card_forum), "Statistics");
        assertStarted(shadowOf(app).getNextStartedActivity(), ForumStatisticsActivity.class);
    }

    @Test
    public void signInAndSignUpStartForResult() throws Exception
    {
        startForum(1);
        MainActivity activity = startMain();
        tapRow(activity.findViewById(R.id.card_account), "Sign in");
        // Sign in and Sign up are started for result from the activity rather than the
        // application, so they are read from the activity's shadow. They use request codes 3 and
        // 7.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertStarted(started.intent, ForumSignInActivity.class);
        assertEquals(3, started.requestCode);
        tapRow(activity.findViewById(R.id.card_account), "Sign up");
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertStarted(started.intent, ForumSignUpActivity.class);
        assertEquals(7, started.requestCode);
    }

    @Test
    public void signOutYesClearsLoginAndShowsSignedOutRows() throws Exception
    {
        startForum(1);
        storeLogin("alice", "secret");
        final MainActivity activity = startMain();
        tapRow(activity.findViewById(R.id.card_account), "Sign out");
        // Sign out first asks for confirmation, and clicking the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The sign-out and the reload that follows run asynchronously. The test therefore polls
        // until the guest rows appear before it checks the stored login.
        waitUntil(() -> cards(activity).equals("Account|Sign in|Sign up / Forum|People|Statistics"));
        assertNull(app.credentialStore.getLoginName(app.forumManager.getForumInfo(1)));
        assertFalse(app.forumManager.getForumInfo(1).isSignedIn());
    }

    @Test
    public void signOutNoChangesNothing() throws Exception
    {
        startForum(1);
        storeLogin("alice", "secret");
        MainActivity activity = startMain();
        tapRow(activity.findViewById(R.id.card_account), "Sign out");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Waiting for the dialog to close ensures the negative click has been handled before the
        // unchanged cards and login are checked.
        waitUntil(() -> !dialog.isShowing());
        assertEquals("alice|Messages|Conversations|Profile|Sign out / Forum|People|Statistics", cards(activity));
        assertEquals("alice", app.credentialStore.getLoginName(app.forumManager.getForumInfo(1)));
    }

    @Test
    public void refreshReloadsAndIsIgnoredWhileLoading() throws Exception
    {
        startForum(1);
        MainActivity activity = startMain();
        // The fragment sits in the activity's content container.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        CardViewNative card = activity.findViewById(R.id.card_account);
        b_2 shown = card.getCard();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_refresh);
        // loadTask is private, so reflection reads it, and renaming the field breaks this test.
        Field loadTask = ForumAccountFragment.class.getDeclaredField("loadTask");
        loadTask.setAccessible(true);
        fragment.onOptionsItemSelected(refresh);
        Object running = loadTask.get(fragment);
        // A second refresh while the first load still runs must leave the same task object in
        // place. This proves the second refresh was ignored rather than restarted.
        fragment.onOptionsItemSelected(refresh);
        assertSame(running, loadTask.get(fragment));
        // A finished load installs a new card object, so an identity comparison with the card
        // shown before detects the reload.
        waitUntil(() -> card.getCard() != shown);
    }

    @Test
    public void requestCode111Reloads() throws Exception
    {
        startForum(1);
        MainActivity activity = startMain();
        CardViewNative card = activity.findViewById(R.id.card_account);
        b_2 shown = card.getCard();
        // Request code 111 alone triggers the reload here; RESULT_OK and null data are simply
        // passed along.
        activity.getSupportFragmentManager().findFragmentById(android.R.id.content).onActivityResult(111, Activity.RESULT_OK, null);
        waitUntil(() -> card.getCard() != shown);
    }

    @Test
    public void menuIconsFollowActionBarContrast() throws Exception
    {
        startForum(1);
        MainActivity activity = startMain();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // With the default action bar colour the icons are the white variants, and
        // getCreatedFromResId tells which drawable each icon came from.
        assertEquals(R.drawable.ic_refresh_white_24dp, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.ic_search_white_24dp, shadowOf(menu.findItem(R.id.menu_search).getIcon()).getCreatedFromResId());
        // A white action bar needs dark icons for contrast. After refreshNavigation the menu is
        // fetched anew on every check, because rebuilding it can replace the items.
        app.configManager.config.ActionBarBgColor = "#FFFFFF";
        activity.refreshNavigation();
        waitUntil(() -> shadowOf(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId() == R.drawable.ic_refresh_black_24dp);
        assertEquals(R.drawable.ic_search_black_24dp, shadowOf(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).getIcon()).getCreatedFromResId());
    }

    @Test
    public void searchShowsForGuestsOnlyWhenEnabledOrSignedIn() throws Exception
    {
        // With guestSearchEnabled=0 a guest sees no search item.
        startForum(1, "guestSearchEnabled=0");
        MainActivity activity = startMain();
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).isVisible());
        // Signing in through the forum manager and loading user 1 makes search visible once the
        // navigation is refreshed.
        app.forumManager.setCredentials("alice", "secret");
        app.forumManager.loadUser(1);
        activity.refreshNavigation();
        waitUntil(() -> shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).isVisible());
    }

    @Test
    public void searchSubmitStartsSearchScreenAndCollapses() throws Exception
    {
        startForum(1);
        MainActivity activity = startMain();
        MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search);
        // The action view must be expanded before its SearchView takes a query. Passing true to
        // setQuery submits it.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("saturn", true);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertStarted(intent, ForumSearchActivity.class);
        assertEquals("saturn", intent.getStringExtra("ARG_SEARCH_QUERY"));
        // Submitting also collapses the search action view.
        assertFalse(search.isActionViewExpanded());
    }
}
