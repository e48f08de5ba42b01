/*
 * Base for Robolectric tests that run the real app against a local forum server. startForum writes
 * a JSON data file, starts ForumServer on it and points the live config's ForumUrl at that server;
 * stopForum shuts it down after each test. startMain launches MainActivity. waitUntil keeps the
 * main looper running while the task thread works, because results reach the screen only through
 * posted Runnables. texts and tapRow read views, and click them, by the text they show.
 */
package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.learn.astrology.krschannel.R;
import com.sun.net.httpserver.HttpServer;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;

import forum.ForumServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app against the forum stand-in, started on a free port with data of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase
{
    /**
     * Robolectric's application for the test, cast because the app's Application class is
     * ApplicationContext; Robolectric builds a fresh one for each test.
     */
    protected final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
    protected HttpServer server;

    @After
    public void stopForum()
    {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Starts the stand-in with every flag on but "restricted", each "name=value" overriding one:
     * members alice (id 1, password "secret") and bob, one thread of the given number of posts by
     * alice.
     */
    protected void startForum(int posts, String... flags) throws IOException
    {
        // A test may call startForum more than once, so the earlier server is stopped first.
        stopForum();
        String config = "\"signUpEnabled\":\"1\",\"memberListEnabled\":\"1\",\"guestSearchEnabled\":\"1\",\"messageEnabled\":\"1\",\"conversationEnabled\":\"1\",\"restricted\":\"0\"";
        // For example, startForum(2, "restricted=1") appends ,"restricted":"1" after the default
        // "restricted":"0".
        for (String flag : flags) {
            // A later key overrides the earlier one
            config += ",\"" + flag.replace("=", "\":\"") + "\"";
        }
        StringBuilder data = new StringBuilder("{\"config\":{" + config + "},\"members\":[")
            .append("{\"id\":1,\"name\":\"alice\",\"password\":\"secret\",\"avatarUrl\":\"\"},")
            .append("{\"id\":2,\"name\":\"bob\",\"password\":\"pw\",\"avatarUrl\":\"\"}],\"threads\":[{\"title\":\"Moon\",\"posts\":[");
        // Every post is by member 1, alice; commas go only between entries, so posts = 0 gives an
        // empty array.
        for (int i = 0; i < posts; i++) {
            data.append(i > 0 ? "," : "").append("{\"author\":1,\"text\":\"Post\"}");
        }
        // A temp file that is removed when the JVM exits.
        File file = File.createTempFile("forum", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.append("]}]}").toString().getBytes("UTF-8"));
        // Port 0 is passed in, and the port actually used is read back from the server's address.
        server = ForumServer.start(file.getPath(), 0);
        // ForumManager reads ForumUrl on every request, so this takes effect without rebuilding
        // the app's objects.
        app.configManager.config.ForumUrl = "http://localhost:" + server.getAddress().getPort();
    }

    /**
     * Keeps the stored login of the configured module, as a sign-in does.
     */
    protected void storeLogin(String name, String password)
    {
        // Module id 1, the id every test here uses; the keys depend only on that id, so the
        // ForumInfo from getForumInfo is enough.
        app.credentialStore.setLoginName(app.forumManager.getForumInfo(1), name);
        app.credentialStore.setLoginPassword(app.forumManager.getForumInfo(1), password);
    }

    /**
     * Starts the app as the launcher does and waits until its cards have loaded.
     */
    protected MainActivity startMain()
    {
        // setup() takes the activity through create, start, resume and visible, which starts the
        // fragment's loading.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The loaded data reaches the screen only while the main looper runs, and waitUntil is
        // what runs it.
        waitUntil(() -> activity.findViewById(R.id.card_forum).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * Runs the main looper, its clock moving on, until the condition holds, for ten seconds at
     * most.
     */
    public static void waitUntil(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Under Robolectric the main looper runs only when told to, so idleFor runs the posted
            // onPostExecute calls; the real sleep below gives the background thread time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so the condition gets one last check
            // even when time has run out.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
            }
            catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * The non-empty texts a view shows, joined by "|".
     */
    public static String texts(View view)
    {
        List<String> texts = new ArrayList<String>();
        // Views are walked depth-first in child order, so texts come out as the screen lists them,
        // e.g. "alice|Messages|Conversations|Profile|Sign out".
        for (TextView textView : textViews(view, new ArrayList<TextView>())) {
            if (textView.getText().length() > 0) {
                texts.add(textView.getText().toString());
            }
        }
        return String.join("|", texts);
    }

    /**
     * Taps the row of the card that shows the given text.
     */
    public static void tapRow(View card, String text)
    {
        for (TextView textView : textViews(card, new ArrayList<TextView>())) {
            // The text must match exactly and the first match wins; the click goes to the
            // TextView's parent view, taken as the row.
            if (textView.getText().toString().equals(text)) {
                ((View) textView.getParent()).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(card));
    }

    private static List<TextView> textViews(View view, List<TextView> found)
    {
        // TextView is tested first, so EditText and Button, which are TextViews too, are collected
        // rather than searched.
        if (view instanceof TextView) {
            found.add((TextView) view);
        }
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                textViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
