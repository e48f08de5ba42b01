/*
 * Robolectric tests of the forum statistics screen. Each test starts ForumStatisticsActivity with
 * an ARG_MODULE_ID extra, waits until loading ends in either the statistics card or the empty
 * view, and reads the card back as "|"-joined text. The counts come either from the forum seeded
 * by startForum, whose number appears as the post count, or from a local HTTP server the test sets
 * up itself. Refresh and request code 111 are driven on the fragment directly. Row binding is
 * tested on a card built by hand.
 */
package com.wellaren.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.learn.astrology.krschannel.R;
import com.sun.net.httpserver.HttpServer;
import com.wellaren.ForumTestBase;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class ForumStatisticsFragmentTest extends ForumTestBase
{
    /**
     * setup() takes the activity through create, start and resume. Because the statistics load
     * asynchronously, this helper returns only once the statistics card or the empty view has
     * become visible, whichever way the load ended.
     */
    private static ForumStatisticsActivity startStatistics(Intent intent)
    {
        final ForumStatisticsActivity activity = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
        waitUntil(() -> activity.findViewById(R.id.card_statistics_stats).getVisibility() == View.VISIBLE
            || activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static String statistics(Activity activity)
    {
        return texts(activity.findViewById(R.id.card_statistics_stats));
    }

    @Test
    public void statisticsRowOpensScreenWithTheCounts() throws Exception
    {
        startForum(1234);
        MainActivity main = startMain();
        tapRow(main.findViewById(R.id.card_forum), "Statistics");
        ForumStatisticsActivity activity = startStatistics(shadowOf(app).getNextStartedActivity());
        // The 1234 posts are shown with digit grouping as "1,234".
        assertEquals("Statistics|Threads|1|Posts|1,234|Members|2|Active members|1|Online|1|Guests online|1", statistics(activity));
        // Tapping a row shows its full value in a toast.
        tapRow(activity.findViewById(R.id.card_statistics_stats), "Posts");
        assertEquals("1,234", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedCallShowsEmptyViewAndServerMessage() throws Exception
    {
        startForum(1, "restricted=1");
        // Without a stored login, a restricted forum refuses the call. The screen then shows the
        // empty view and a toast with the message the server sent.
        ForumStatisticsActivity activity = startStatistics(new Intent().putExtra("ARG_MODULE_ID", 1L));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.card_statistics_stats).getVisibility());
        assertEquals("This forum is for members only.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noCountsShowsEmptyViewWithoutMessage() throws Exception
    {
        // A server that sends no count
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The declared length 2 must match the two bytes of "{}" written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
        // ForumUrl points at this server before the activity starts, so the very first load reads
        // the empty object.
        app.configManager.config.ForumUrl = "http://localhost:" + server.getAddress().getPort();
        ForumStatisticsActivity activity = startStatistics(new Intent().putExtra("ARG_MODULE_ID", 1L));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        // An answer without counts is not treated as an error, so no toast appears.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshAndRequestCode111Reload() throws Exception
    {
        startForum(1);
        ForumStatisticsActivity activity = startStatistics(new Intent().putExtra("ARG_MODULE_ID", 1L));
        ForumStatisticsFragment fragment = (ForumStatisticsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Re-seeding the forum with 5 after the first load changes what the next load returns, so
        // the new count proves that a reload happened.
        startForum(5);
        fragment.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_refresh));
        // The trailing "|" stops "Posts|5" from matching a longer count such as "Posts|57".
        waitUntil(() -> statistics(activity).contains("Posts|5|"));
        startForum(7);
        // Request code 111 reloads the same way, this time to 7; RESULT_OK and null data are
        // passed along.
        fragment.onActivityResult(111, Activity.RESULT_OK, null);
        waitUntil(() -> statistics(activity).contains("Posts|7|"));
    }

    @Test
    public void valuesOver20CharactersAreCut() throws Exception
    {
        startForum(1);
        ForumStatisticsActivity activity = startStatistics(new Intent().putExtra("ARG_MODULE_ID", 1L));
        ForumStatisticsFragment fragment = (ForumStatisticsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // StatisticsCard and StatisticsRow are inner classes, so they are created through the
        // fragment instance and the card instance.
        ForumStatisticsFragment.StatisticsCard card = fragment.new StatisticsCard(app);
        ForumStatisticsFragment.StatisticsCard.StatisticsRow row = card.new StatisticsRow(card);
        row.label = "Posts";
        row.iconRes = R.drawable.ic_view_list_grey600_18dp;
        row.value = "12345678901234567890";
        // d() gives the row layout, and a(row, view) binds the row to that layout and returns the
        // bound view.
        View view = card.a(row, activity.getLayoutInflater().inflate(card.d(), null));
        assertEquals("12345678901234567890", ((TextView) view.findViewById(R.id.row_value)).getText().toString());
        // A 21-character value is cut to its first 19 characters plus "...", so
        // "123456789012345678901" becomes "1234567890123456789...". A value of 20 characters stays
        // whole.
        row.value = "123456789012345678901";
        // The same view is bound again, as a recycled row would be.
        card.a(row, view);
        assertEquals("1234567890123456789...", ((TextView) view.findViewById(R.id.row_value)).getText().toString());
    }
}
