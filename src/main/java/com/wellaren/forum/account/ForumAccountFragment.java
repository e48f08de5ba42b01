/*
 * Shows a forum account screen made of two cards: one with account actions (sign in, sign up,
 * messages, conversations, profile, sign out) and one with forum entries (people, statistics),
 * plus an optional search box in the options menu. onCreate stores the application context,
 * onCreateView picks a dark or light layout, and onActivityCreated reads the module id, fetches
 * the shared ForumInfo for it and starts CardLoadTask. That task loads any missing config and user
 * in the background, then builds both cards, shows them and fades out the progress bar. The
 * ForumInfo held in account is the shared state: the load task fills it, the cards read it when
 * they build their rows, and sign-out clears its user. Each action opens another forum activity
 * and passes the same module id under ARG_MODULE_ID.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.BaseFragment;
import com.wellaren.data.forum.ForumInfo;
import com.wellaren.task.BaseAsyncTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.learn.astrology.krschannel.R;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Also handles the search box's callbacks: only a submitted query does anything, by opening the
 * forum search screen.
 */
public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener
{
    /**
     * Read from the ARG_MODULE_ID argument in onActivityCreated, then passed to every forumManager
     * call and every activity this fragment starts.
     */
    protected long moduleId;
    /**
     * Set in onCreate; onCreateView and all card code read config and managers through it, so
     * nothing may use it before onCreate has run.
     */
    protected ApplicationContext appContext;

    /**
     * Both card views start hidden and only become visible once CardLoadTask.onPostExecute has
     * given them a card.
     */
    private CardViewNative forumCard;
    private CardViewNative accountCard;
    
    /**
     * The most recent CardLoadTask. The refresh item checks its status so that a second load can't
     * start while one is running; onActivityResult replaces it without that check.
     */
    private CardLoadTask loadTask;
    /**
     * Fetched once per onActivityCreated and changed in place: CardLoadTask fills config and user,
     * and sign-out sets user to null. Both cards read it each time they build their rows.
     */
    private ForumInfo account;
    
    /**
     * Assigned in onCreateOptionsMenu and collapsed again after a query is submitted.
     */
    protected MenuItem searchItem = null;
    private SearchView searchView;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without this call onCreateOptionsMenu is never invoked, and neither the refresh nor the
        // search item appears.
        setHasOptionsMenu(true);
        
        // The cast requires the application object to be an ApplicationContext; any other type
        // throws ClassCastException here.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = null;
        // Only the exact string "DARK" selects the dark layout; any other value, including "dark",
        // gets the light one.
        if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
            v = inflater.inflate(R.layout.forum_account_dark, null);
        }
        else {
            v = inflater.inflate(R.layout.forum_account_light, null);
        }
        return v;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Bundle.getLong returns 0 when the key is missing, so a fragment created without this
        // argument loads module 0.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        account = appContext.forumManager.getForumInfo(moduleId);
        // The cards are looked up in the activity's view hierarchy rather than through getView(),
        // so they must be reachable from the activity once the fragment's view is attached.
        accountCard = getActivity().findViewById(R.id.card_account);
        // Kept hidden so that no empty or stale card shows while the first load runs.
        accountCard.setVisibility(View.GONE);
        forumCard = getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);
        loadTask = new CardLoadTask();
        loadTask.execute();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.forum_browse_option_menu, menu);
        
        try {
            MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
            searchItem = menu.findItem(R.id.menu_search);
            
            // Search is offered only when guests may search or the user is signed in, and only
            // inside MainActivity. For example, a guest on a forum with guest search off in
            // MainActivity gets no search item.
            if ((account.isGuestSearchEnabled() || account.isSignedIn()) && getActivity() instanceof MainActivity) {
                searchItem.setVisible(true);
                searchView = (SearchView) searchItem.getActionView();
                
                try {
                    searchView.setIconifiedByDefault(true);
                    searchView.setQueryHint(getString(R.string.search_hint));
                    
                    // If the system has no SearchManager, the view runs without searchable info,
                    // and a submitted query is still handled by onQueryTextSubmit.
                    SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
                    if (null != searchManager) {
                        SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
                        searchView.setSearchableInfo(searchableInfo);
                    }
                    
                    // With this fragment as listener, a submitted query goes to onQueryTextSubmit
                    // below.
                    searchView.setOnQueryTextListener(this);
                    searchView.setOnCloseListener(this);
                }
                catch (Exception ex)
                {
                    // A failure while setting up the search view is logged here, and the icon
                    // tinting below still runs.
                    ErrorLogger.log(ex);
                }
                
                // Icons are set only in this visible branch. Color.parseColor throws on a
                // malformed colour string, and the outer catch logs it, leaving the default icons.
                // When the contrast colour for the action bar is white, white icons are used;
                // otherwise black ones.
                if (ColorUtils.getContrastColor(Color.parseColor(appContext.configManager.config.ActionBarBgColor)) == Color.WHITE)
                {
                    menuRefresh.setIcon(R.drawable.ic_refresh_white_24dp);
                    searchItem.setIcon(R.drawable.ic_search_white_24dp);
                }
                else
                {
                    menuRefresh.setIcon(R.drawable.ic_refresh_black_24dp);
                    searchItem.setIcon(R.drawable.ic_search_black_24dp);
                }
            }
            else
            {
                // When search is hidden, the refresh icon is left as the menu resource defines it.
                searchItem.setVisible(false);
            }
        }
        catch (Exception ex) {
            // Any other failure while configuring the menu, for example from reading account, is
            // logged and the menu stays as inflated.
            ErrorLogger.log(ex);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId())
        {
        case R.id.menu_refresh:
        {
            // A refresh tap during a running load is ignored; a new task starts only when none
            // exists or the last one has finished.
            if (loadTask == null || loadTask.status == BaseAsyncTask.Status.FINISHED) {
                loadTask = new CardLoadTask();
                loadTask.execute();
            }
            break;
        }
        }

        // Every item, refresh included, is also passed to the superclass, and its return value is
        // what this method returns.
        return super.onOptionsItemSelected(menuItem);
    }
    
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	// Only request code 111 triggers a reload; any other result is left to the superclass.
    	if (requestCode == 111) {
    		loadTask = new CardLoadTask();
            loadTask.execute();
    	}
    }
    
    /**
     * The forum card: a header with a fixed title and a list of forum-level rows. A fresh instance
     * is created on every CardLoadTask run.
     */
    public final class StatisticsCard extends it.gmariotti.cardslib.library.prototypes.a_2
    {
        /**
         * Rebuilt from scratch on every call to c().
         */
        private List<c_2> items;

        /**
         * A single row. c() sets title, action and iconRes after construction; value is never
         * assigned there, so the row's value text is empty.
         */
        public final class StatisticsItem extends a_3
        {
            public String title;
            public String value;
            public int iconRes;
            public String action;

            public StatisticsItem(it.gmariotti.cardslib.library.a.b_2 card)
            {
                super(card);
                // The anonymous listener passed to a(...) dispatches on the clicked row's action
                // string. Every row built by c() has a non-null action, which the equals calls
                // rely on.
                a(new d_2()
                {
                    @Override
                    public final void a(c_2 cardItem)
                    {
                        // The cast holds because c() adds only StatisticsItem rows to this card.
                        StatisticsItem item = (StatisticsItem)cardItem;
                        if (item.action.equals("STATISTICS")) {
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // The activity is started from the application context, not an
                            // activity, and Android requires FLAG_ACTIVITY_NEW_TASK in that case.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            appContext.startActivity(intent);
                        }
                        else if (item.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            appContext.startActivity(intent);
                        }
                    }
                });
            }
        }

        /**
         * Header for the forum card. Unlike AccountHeader, it hides the icon when there is no
         * image URL.
         */
        public final class StatisticsHeader extends it.gmariotti.cardslib.library.a.i
        {
            public String imageUrl;

            public StatisticsHeader(Context context)
            {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void a(View view)
            {
                // Nothing to bind without a view.
                if (view == null) return;

                // Retrieve elements
                SimpleDraweeView headerPictureImageView = view.findViewById(R.id.card_header_ico);
                if (headerPictureImageView != null) {
                    // A null or empty URL hides the icon entirely.
                    if (TextUtils.isEmpty(imageUrl)) {
                        headerPictureImageView.setVisibility(View.GONE);
                    }
                    else {
                        try {
                            // Passing the old controller lets Fresco reuse it; with auto-play off,
                            // animated images show without playing. A URL that fails to parse or
                            // load setup is logged, not thrown.
                            headerPictureImageView.setController(
                                    Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(headerPictureImageView.getController())
                                            .build());
                        }
                        catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }
                }

                TextView title = view.findViewById(R.id.card_header_title);
                if (title != null) {
                    // The title text comes from A, which the card's a() sets to the forum string;
                    // the colour follows the same "DARK" check as the layouts.
                    title.setText(A);
                    if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                        title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    }
                    else {
                        title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }

        public StatisticsCard(Context context)
        {
            super(context);
        }

        @Override
        protected final it.gmariotti.cardslib.library.a.i a()
        {
            // Every StatisticsHeader gets the same fixed title; no image URL is set, so its icon
            // is always hidden.
            StatisticsHeader header = new StatisticsHeader(v);
            header.A = getString(R.string.forum);
            return header;
        }

        @Override
        protected final void b()
        {
            a(false);
        }

        @Override
        protected final List<c_2> c()
        {
            // Rows come out in a fixed order: People when allowed, then Statistics, which is
            // always present.
            items = new ArrayList<c_2>();

            // People
            boolean isPeopleSupported = false;
            // People needs a loaded config and an unrestricted account, plus either a member list
            // flag of exactly "1" or a signed-in user. For example, a guest with memberListEnabled
            // "0" gets no People row, so the card shows only Statistics.
            if (account.config != null && !account.isRestricted() && ((account.config.memberListEnabled != null && account.config.memberListEnabled.equals("1")) || account.isSignedIn())) {
                isPeopleSupported = true;
            }
            if (isPeopleSupported) {
                StatisticsItem statisticsItem = new StatisticsItem(this);
                statisticsItem.title = getString(R.string.people);
                statisticsItem.action = "PEOPLE";
                statisticsItem.iconRes = R.drawable.ic_group_grey600_48dp;
                items.add(statisticsItem);
            }

            // Statistics
            StatisticsItem statisticsItem = new StatisticsItem(this);
            statisticsItem.title = getString(R.string.statistics);
            statisticsItem.action = "STATISTICS";
            statisticsItem.iconRes = R.drawable.ic_view_list_grey600_18dp;
            items.add(statisticsItem);

            return items;
        }

        @Override
        public final View a(c_2 cardItem, View view)
        {
            // The layout returned by d() must contain row_label, row_value and icon; if any is
            // missing, the setters below throw NullPointerException.
            TextView title = view.findViewById(R.id.row_label);
            TextView value = view.findViewById(R.id.row_value);
            ImageView icon = view.findViewById(R.id.icon);

            StatisticsItem item = (StatisticsItem)cardItem;
            title.setText(item.title);
            value.setText(item.value);
            icon.setImageResource(item.iconRes);
            // Tints every icon with the same colour at alpha 200 of 255, about 78% opaque,
            // whatever the source drawable's colour.
            icon.setColorFilter(Color.argb(200, 0x3C, 0xB2, 0xEF));

            return view;
        }

        @Override
        public final int d()
        {
            // Picks the row layout with the same exact "DARK" test used for the fragment layout.
            if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            }
            else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }
    }

    /**
     * The account card: a header showing the user or a generic title, and a list of actions that
     * depends on sign-in state and forum config. A fresh instance is created on every CardLoadTask
     * run.
     */
    public final class AccountCard extends it.gmariotti.cardslib.library.prototypes.a_2
    {
        private List<c_2> items;

        public final class AccountItem extends a_3
        {
            public String title;
            public String value;
            public int iconRes;
            public String action;

            public AccountItem(it.gmariotti.cardslib.library.a.b_2 card)
            {
                super(card);
                // Dispatches on the clicked row's action. Most actions open their activity from
                // the application context with NEW_TASK. Sign-in and sign-up instead go through
                // the hosting activity.
                a(new d_2()
                {
                    @Override
                    public final void a(c_2 cardItem)
                    {
                        AccountItem item = (AccountItem)cardItem;
                        if (item.action.equals("MESSAGE")) {
                            Intent messageIntent = new Intent(appContext, ForumMessageActivity.class);
                            messageIntent.putExtra("ARG_MODULE_ID", moduleId);
                            messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            appContext.startActivity(messageIntent);
                        }
                        else if (item.action.equals("CONVERSATION")) {
                            Intent conversationIntent = new Intent(appContext, ForumConversationActivity.class);
                            conversationIntent.putExtra("ARG_MODULE_ID", moduleId);
                            conversationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            appContext.startActivity(conversationIntent);
                        }
                        else if (item.action.equals("SETTINGS")) {
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            appContext.startActivity(intent);
                        }
                        else if (item.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            appContext.startActivity(intent);
                        }
                        else if (item.action.equals("PROFILE")) {
                            // The check is made again at click time. If the user was cleared after
                            // the card was built, a Profile tap does nothing rather than reading a
                            // null user.
                            if (account.isSignedIn()) {
                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", account.user.userName);
                                intent.putExtra("ARG_USER_ID", account.user.userId);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                appContext.startActivity(intent);
                            }
                        }
                        
                        else if (item.action.equals("SIGNIN")) {
                        	Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        	intent.putExtra("ARG_MODULE_ID", moduleId);
                        	// Started for a result from the hosting activity, so the result
                        	// reaches that activity with request code 3; sign-up does the same
                        	// with code 7.
                        	getActivity().startActivityForResult(intent, 3);
                        }
                        else if (item.action.equals("SIGNUP")) {
                        	Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                        	intent.putExtra("ARG_MODULE_ID", moduleId);
                        	getActivity().startActivityForResult(intent, 7);
                        }
                        else if (item.action.equals("SIGNOUT")) {
                            // Sign-out asks for confirmation first; "No" closes the dialog and
                            // changes nothing.
                            new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(getString(R.string.sign_out_prompt))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public final void onClick(DialogInterface dialog, int whichButton)
                                {
                                    // The order matters: the in-memory user is dropped and the
                                    // stored name and password are cleared before AccountLoadTask
                                    // reloads the forum. The navigation refresh runs right away,
                                    // without waiting for that task, and the cast requires the
                                    // host to be MainActivity.
                                    account.user = null;
                                    appContext.credentialStore.setLoginName(account, null);
                                	appContext.credentialStore.setLoginPassword(account, null);
                                    new AccountLoadTask().execute();
                                    
                                    ((MainActivity)getActivity()).refreshNavigation();
                                }
                            }).setNegativeButton(getString(R.string.no), null).show();
                        }
                    }
                });
            }
        }

        /**
         * Header for the account card. With no image URL it shows the theme's default avatar
         * instead of hiding the icon.
         */
        public final class AccountHeader extends it.gmariotti.cardslib.library.a.i
        {
            public String imageUrl;

            public AccountHeader(Context context)
            {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void a(View view)
            {
                if (view == null) return;

                // Retrieve elements
                SimpleDraweeView headerPictureImageView = view.findViewById(R.id.card_header_ico);
                if (headerPictureImageView != null) {
                    try {
                        // Three outcomes: no URL with "DARK" shows the dark default avatar, no URL
                        // otherwise shows the light default, and a URL is loaded directly. Any
                        // failure is logged.
                        if (TextUtils.isEmpty(imageUrl)) {
                            if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                                headerPictureImageView.setController(
                                        Fresco.newDraweeControllerBuilder()
                                                .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
                                                .setAutoPlayAnimations(false)
                                                .setOldController(headerPictureImageView.getController())
                                                .build());
                            } else {
                                headerPictureImageView.setController(
                                        Fresco.newDraweeControllerBuilder()
                                                .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
                                                .setAutoPlayAnimations(false)
                                                .setOldController(headerPictureImageView.getController())
                                                .build());
                            }
                        } else {
                            headerPictureImageView.setController(
                                    Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(headerPictureImageView.getController())
                                            .build());
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }

                TextView title = view.findViewById(R.id.card_header_title);
                if (title != null) {
                    // The title comes from A, which a() sets to the user name or the generic
                    // account string.
                    title.setText(A);
                    if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                        title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    }
                    else {
                        title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }

        public AccountCard(Context context)
        {
            super(context);
        }

        @Override
        protected final it.gmariotti.cardslib.library.a.i a()
        {
            AccountHeader header = new AccountHeader(v);
            // The name and avatar are shown only for a signed-in user with a non-empty name.
            // Otherwise the title is the account string and imageUrl stays null, so the default
            // avatar appears. For example, a signed-in user with an empty name still gets the
            // generic title.
            if (account.isSignedIn() && !TextUtils.isEmpty(account.user.userName)) {
                header.A = account.user.userName;
                header.imageUrl = account.user.avatarUrl;
            }
            else
            {
                header.A = getString(R.string.account);
            }
            return header;
        }

        @Override
        protected final void b()
        {
            a(false);
        }

        @Override
        protected final List<c_2> c()
        {
            // Rows, in order: Sign In, Sign Up, Messages, Conversations, Profile, Sign Out. A
            // guest gets one or two rows (Sign In, plus Sign Up when enabled). A signed-in user
            // gets two to four rows (Profile and Sign Out, plus Messages and Conversations when
            // supported).
            items = new ArrayList<c_2>();

            // Sign In
            if (!account.isSignedIn()) {
                AccountItem accountItem = new AccountItem(this);
                accountItem.title = getString(R.string.sign_in);
                accountItem.action = "SIGNIN";
                accountItem.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(accountItem);
            }
            
            // Sign Up
            boolean isSignUpSupported = false;
            // Sign-up needs a guest, a loaded config and a flag of exactly "1"; a null config or
            // null flag hides it.
            if (!account.isSignedIn() && account.config != null && account.config.signUpEnabled != null && account.config.signUpEnabled.equals("1")) {
                    isSignUpSupported = true;
                }
                
            if (isSignUpSupported) {
                AccountItem accountItem = new AccountItem(this);
                accountItem.title = getString(R.string.sign_up);
                accountItem.action = "SIGNUP";
                accountItem.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(accountItem);
            }
            
            // Message
            if (account.isSignedIn() && account.isMessageSupported()) {
                AccountItem accountItem = new AccountItem(this);
                accountItem.title = getString(R.string.messages);
                accountItem.action = "MESSAGE";
                accountItem.iconRes = R.drawable.ic_message_grey600_18dp;
                items.add(accountItem);
            }
            
            // Conversation
            if (account.isSignedIn() && account.isConversationSupported()) {
                AccountItem accountItem = new AccountItem(this);
                accountItem.title = getString(R.string.conversations);
                accountItem.action = "CONVERSATION";
                accountItem.iconRes = R.drawable.ic_message_grey600_18dp;
                items.add(accountItem);
            }
            
            // Profile
            if (account.isSignedIn()) {
                AccountItem accountItem = new AccountItem(this);
                accountItem.title = getString(R.string.profile);
                accountItem.action = "PROFILE";
                accountItem.iconRes = R.drawable.ic_account_circle_grey600_48dp;
                items.add(accountItem);
            }

            // Sign Out
            if (account.isSignedIn()) {
                AccountItem accountItem = new AccountItem(this);
                accountItem.title = getString(R.string.sign_out);
                accountItem.action = "SIGNOUT";
                accountItem.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(accountItem);
            }

            return items;
        }

        @Override
        public final View a(c_2 cardItem, View view)
        {
            TextView title = view.findViewById(R.id.row_label);
            TextView value = view.findViewById(R.id.row_value);
            ImageView icon = view.findViewById(R.id.icon);

            AccountItem item = (AccountItem)cardItem;
            title.setText(item.title);
            value.setText(item.value);
            icon.setImageResource(item.iconRes);
            icon.setColorFilter(Color.argb(200, 0x3C, 0xB2, 0xEF));

            return view;
        }

        @Override
        public final int d()
        {
            if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            }
            else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }
    }
    
    /**
     * Started after sign-out. It reloads the forum for moduleId in the background and then clears
     * the manager's in-memory login name and password.
     */
    private final class AccountLoadTask extends BaseAsyncTask
    {
        private boolean loaded;
        
        @Override
        protected final void onPreExecute()
        {
        }
        
        @Override
        protected final Object doInBackground()
        {
        	// Holds whether the reload succeeded; the value isn't read anywhere else in this
        	// class.
        	loaded = appContext.forumManager.reloadForum(moduleId);
        	
            // These fields are cleared only after reloadForum returns, so the reload itself runs
            // while they still hold their values.
            appContext.forumManager.loginName = null;
            appContext.forumManager.loginPassword = null;
            
        	return null;
        }
        
        @Override
        protected final void onCancelled()
        {
        }
        
        @Override
        protected final void onPostExecute(Object result)
        {
        	try {
	            // Returns early once the fragment is detached; nothing else happens after the
	            // reload.
	            if (!isAdded()) {
	                return;
	            }
        	}
        	catch (Exception ex) {
        		ErrorLogger.log(ex);
        	}
        }
    }
    
    /**
     * The main load: it shows the progress bar, loads whatever account data is missing off the
     * main thread, then rebuilds both cards from account and fades the progress bar out.
     */
    private final class CardLoadTask extends BaseAsyncTask
    {
        @Override
        protected final void onPreExecute()
        {
            try
            {
                // getView() can be null if the view is gone, and the resulting exception is logged
                // instead of stopping the task.
                getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
            }
            catch (Exception ex)
            {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected final Object doInBackground()
        {
            // onPostExecute builds the cards whether this returns true or false, using whatever
            // account holds at that point.
            return fetchAccount();
        }

        private Boolean fetchAccount()
        {
            Boolean result = true;

            try
            {
                // Only missing parts are loaded. A refresh with both config and user already
                // present calls neither loader and simply rebuilds the cards.
                if (account.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                if (account.user == null) {
                    // Restore the stored login before loading the user
                    if (!appContext.forumManager.hasCredentials()) {
                        String loginName = appContext.credentialStore.getLoginName(account);
                        String loginPassword = appContext.credentialStore.getLoginPassword(account);
                        appContext.forumManager.setCredentials(loginName, loginPassword);
                    }
                    appContext.forumManager.loadUser(moduleId);
                }
            }
            catch (Exception ex)
            {
                // Any exception from either loader is logged and reported as false. Config may
                // already have loaded when the user load fails.
                ErrorLogger.log(ex);
                result = false;
            }

            return result;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
        	// The task can finish after the fragment has been detached, and building cards or
        	// reading views then would fail, so it returns early.
        	if (!isAdded()) {
                return;
            }
            
            // set account card
            AccountCard card = new AccountCard(appContext);
            card.w();

            if (accountCard.getCard() == null) {
                accountCard.setCard(card);
            }
            else {
                accountCard.a(card);
            }
            // The card is made visible only after it has been given content, matching the hiding
            // done in onActivityCreated.
            accountCard.setVisibility(View.VISIBLE);
            
            // set forum card
            StatisticsCard card2 = new StatisticsCard(appContext);
            card2.w();

            if (forumCard.getCard() == null) {
                forumCard.setCard(card2);
            }
            else {
                forumCard.a(card2);
            }
            forumCard.setVisibility(View.VISIBLE);

            // animate
            try {
                View rootView = getView();
                if (rootView != null) {
                    final ProgressBar progressBar = rootView.findViewById(R.id.progress);
                    // A view animation doesn't change the view's visibility, so
                    // ProgressHideListener sets GONE when the fade ends; without it the bar would
                    // reappear once the animation finished.
                    Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                    fadeOut.setAnimationListener(new ProgressHideListener(progressBar));
                    progressBar.startAnimation(fadeOut);
                }
            }
            catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }
    
    /**
     * Hides the given progress bar once the fade-out animation completes. The start and repeat
     * callbacks do nothing.
     */
    final class ProgressHideListener implements Animation.AnimationListener
    {
        private ProgressBar progressBar;
        
        public ProgressHideListener(ProgressBar progressBar)
        {
            this.progressBar = progressBar;
        }

        @Override
        public final void onAnimationStart(Animation animation)
        {
        }

        @Override
        public final void onAnimationRepeat(Animation animation)
        {
        }
        
        @Override
        public final void onAnimationEnd(Animation animation)
        {
            // Runs once the fade ends, leaving the bar hidden until the next
            // CardLoadTask.onPreExecute shows it again.
            progressBar.setVisibility(View.GONE);
        }
    }
    
    @Override
    public final boolean onClose() {
        // Returning false lets SearchView carry out its default close behaviour.
        return false;
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to SearchView's default handling; nothing is
        // searched until a query is submitted.
        return false;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        // Opens the forum search screen with the module id and the raw query, then collapses the
        // search item. Returning true tells SearchView the submit was handled, so it doesn't
        // launch its own search intent.
        Intent searchIntent = new Intent(appContext, ForumSearchActivity.class);
        searchIntent.putExtra("ARG_MODULE_ID", moduleId);
        searchIntent.putExtra("ARG_SEARCH_QUERY", query);
        searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(searchIntent);
        searchItem.collapseActionView();
        return true;
    }
}
