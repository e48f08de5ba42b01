/*
 * Client for the forum server and cache of what it returned. getForumInfo hands out one ForumInfo
 * per module id, and loadConfig, loadUser and getStatistics each call request and store the parsed
 * answer there. Every request goes to the config's ForumUrl whatever the module id; the id only
 * chooses where the result is kept, and all modules share one session cookie. loadUser posts the
 * held loginName and loginPassword, so setCredentials, or reloadForum's read of the credential
 * store, must come first.
 */
package com.wellaren.service.forum;

import com.wellaren.config.ConfigManager;
import com.wellaren.data.CredentialStore;
import com.wellaren.data.forum.ForumInfo;
import com.wellaren.data.forum.ForumStatistics;
import com.wellaren.util.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Talks to the forum server of each module (JSON over HTTP at the config's ForumUrl) and holds what
 * it loaded in the module's ForumInfo. The session cookie the server sets is sent with each later
 * call.
 */
public final class ForumManager
{
    /**
     * Written by setCredentials; a null or empty name counts as no login.
     */
    public String loginName;
    public String loginPassword;

    private final ConfigManager configManager;
    private final CredentialStore credentialStore;
    /**
     * Read and written only inside the synchronized getForumInfo.
     */
    private final Map<Long, ForumInfo> forums = new HashMap<Long, ForumInfo>();
    /**
     * The name=value part of the last Set-Cookie header received; it is sent with every later
     * request until reloadForum clears it.
     */
    private String sessionCookie;

    public ForumManager(ConfigManager configManager, CredentialStore credentialStore)
    {
        this.configManager = configManager;
        this.credentialStore = credentialStore;
    }

    public synchronized ForumInfo getForumInfo(long moduleId)
    {
        // Creates the entry on first ask and returns the same instance afterwards, so a screen and
        // a task asking for one module share its fields.
        ForumInfo forumInfo = forums.get(moduleId);
        if (forumInfo == null) {
            forumInfo = new ForumInfo(moduleId);
            forums.put(moduleId, forumInfo);
        }
        return forumInfo;
    }

    public boolean hasCredentials()
    {
        return loginName != null && loginName.length() > 0;
    }

    public void setCredentials(String loginName, String loginPassword)
    {
        this.loginName = loginName;
        this.loginPassword = loginPassword;
    }

    public void loadConfig(long moduleId) throws IOException, JSONException
    {
        JSONObject json = request("GET", "/config", null);
        ForumInfo.Config config = new ForumInfo.Config();
        // optString with a null fallback leaves a flag null when the server omits it, and
        // ForumInfo reads a null flag as off.
        config.signUpEnabled = json.optString("signUpEnabled", null);
        config.memberListEnabled = json.optString("memberListEnabled", null);
        config.guestSearchEnabled = json.optString("guestSearchEnabled", null);
        config.messageEnabled = json.optString("messageEnabled", null);
        config.conversationEnabled = json.optString("conversationEnabled", null);
        config.restricted = json.optString("restricted", null);
        getForumInfo(moduleId).config = config;
    }

    /**
     * Signs in with the held login; with none the user stays null (a guest). A refused login
     * throws with the server's message.
     */
    public void loadUser(long moduleId) throws IOException, JSONException
    {
        ForumInfo forumInfo = getForumInfo(moduleId);
        forumInfo.user = null;
        if (!hasCredentials()) {
            return;
        }
        // A refused login comes back as a non-200 answer, which request turns into an IOException,
        // so user stays null from the line above.
        JSONObject json = request("POST", "/login", new JSONObject().put("name", loginName).put("password", loginPassword));
        ForumInfo.User user = new ForumInfo.User();
        // getLong throws JSONException when userId is missing, which also leaves the user null.
        user.userId = json.getLong("userId");
        user.userName = json.optString("userName", null);
        user.avatarUrl = json.optString("avatarUrl", null);
        forumInfo.user = user;
    }

    /**
     * Loads the config and the user when a login is held, so later calls carry its session.
     */
    public void initForum(long moduleId) throws IOException, JSONException
    {
        loadConfig(moduleId);
        if (hasCredentials()) {
            loadUser(moduleId);
        }
    }

    /**
     * Clears what the forum holds and its session, then loads it again, signing in only with a
     * login still in the credential store. True on success.
     */
    public boolean reloadForum(long moduleId)
    {
        ForumInfo forumInfo = getForumInfo(moduleId);
        // Everything is cleared before loading, so a failure leaves the module empty rather than
        // mixing old and new data.
        forumInfo.config = null;
        forumInfo.user = null;
        forumInfo.statistics = null;
        sessionCookie = null;
        try {
            loadConfig(moduleId);
            // The held credentials are replaced by the stored ones, so with no saved login (a null
            // name) loadUser returns at once and the module reloads as a guest.
            setCredentials(credentialStore.getLoginName(forumInfo), credentialStore.getLoginPassword(forumInfo));
            loadUser(moduleId);
            return true;
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }

    public ResultWrapper<ForumStatistics> getStatistics(long moduleId)
    {
        // Unlike the loaders, this method returns failures instead of throwing them: success stays
        // false and message holds the exception's text.
        ResultWrapper<ForumStatistics> result = new ResultWrapper<ForumStatistics>();
        try {
            JSONObject json = request("GET", "/statistics", null);
            ForumStatistics statistics = new ForumStatistics();
            statistics.totalThreads = count(json, "totalThreads");
            statistics.totalPosts = count(json, "totalPosts");
            statistics.totalMembers = count(json, "totalMembers");
            statistics.activeMembers = count(json, "activeMembers");
            statistics.totalOnline = count(json, "totalOnline");
            statistics.guestOnline = count(json, "guestOnline");
            getForumInfo(moduleId).statistics = statistics;
            result.data = statistics;
            result.success = true;
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
            result.message = ex.getMessage();
        }
        return result;
    }

    private static Long count(JSONObject json, String name) throws JSONException
    {
        // A missing key gives null; a value getLong can't read throws, and getStatistics turns
        // that into a failed result.
        return json.has(name) ? Long.valueOf(json.getLong(name)) : null;
    }

    /**
     * One call to the server. An answer other than 200 throws with the server's message.
     */
    private JSONObject request(String method, String path, JSONObject body) throws IOException, JSONException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(configManager.config.ForumUrl + path).openConnection();
        try {
            connection.setRequestMethod(method);
            if (sessionCookie != null) {
                connection.setRequestProperty("Cookie", sessionCookie);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                // A body is sent, as UTF-8 JSON, only when a caller passes one; of the callers
                // shown, only the login post does.
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            String setCookie = connection.getHeaderField("Set-Cookie");
            if (setCookie != null) {
                // Only the part before the first semicolon is kept, e.g. "sid=abc; Path=/" becomes
                // "sid=abc", which drops the cookie's attributes.
                sessionCookie = setCookie.split(";")[0];
            }
            // For codes of 400 and up the body comes from the error stream; either body must be
            // JSON, or the parse below throws JSONException.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            if (code != 200) {
                // Any code but 200 fails: e.g. a 401 with {"message":"Wrong user name or
                // password."} becomes an IOException with that text, and without a message the
                // text is "HTTP 401".
                throw new IOException(json.optString("message", "HTTP " + code));
            }
            return json;
        }
        finally {
            // disconnect runs in finally, so the connection is released on the throwing paths too.
            connection.disconnect();
        }
    }
}
