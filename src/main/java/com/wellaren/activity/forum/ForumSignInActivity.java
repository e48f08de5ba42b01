/*
 * Sign-in screen for one forum module. A tap first checks that a name was entered. SignInTask then
 * puts the name and password into the shared ForumManager, calls loadUser on the tasks' thread,
 * and decides on the main thread by whether the module's ForumInfo now has a user. Success copies
 * the login into the credential store and finishes with RESULT_OK. Failure clears the held
 * credentials again and toasts the message caught in the background. The module id comes from the
 * intent extra ARG_MODULE_ID, and is 0 when the extra is missing.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.learn.astrology.krschannel.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.forum.ForumInfo;
import com.wellaren.task.BaseAsyncTask;
import com.wellaren.util.ErrorLogger;

/**
 * Signs in to the forum module given by ARG_MODULE_ID. On success the login is kept in the
 * credential store and the result is RESULT_OK; on failure the server's message shows.
 */
public final class ForumSignInActivity extends AppCompatActivity
{
    private ApplicationContext appContext;
    private long moduleId;
    private EditText nameView;
    private EditText passwordView;

    @Override
    protected final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);

        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        nameView = findViewById(R.id.user_name);
        passwordView = findViewById(R.id.password);
        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                String name = nameView.getText().toString();
                // An empty name stops here with a toast, so no task runs and the held credentials
                // stay as they were.
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(ForumSignInActivity.this, R.string.user_name_required, Toast.LENGTH_LONG).show();
                    return;
                }
                new SignInTask(name, passwordView.getText().toString()).execute();
            }
        });
    }

    private final class SignInTask extends BaseAsyncTask
    {
        private final String name;
        private final String password;
        /**
         * Written on the tasks' thread when loadUser throws, and read in onPostExecute on the main
         * thread; it stays null when nothing was caught.
         */
        private String message;

        SignInTask(String name, String password)
        {
            this.name = name;
            this.password = password;
        }

        @Override
        protected final void onPreExecute()
        {
            // Runs on the main thread before the background step, because loadUser posts whatever
            // credentials ForumManager holds at that moment.
            appContext.forumManager.setCredentials(name, password);
        }

        @Override
        protected final Object doInBackground()
        {
            try {
                // loadUser clears the user before posting, so a refused login (an IOException
                // carrying the server's message) leaves isSignedIn false.
                appContext.forumManager.loadUser(moduleId);
            }
            catch (Exception ex) {
                ErrorLogger.log(ex);
                message = ex.getMessage();
            }
            return null;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            ForumInfo forumInfo = appContext.forumManager.getForumInfo(moduleId);
            // The outcome is read from ForumInfo rather than from message, so any exception in
            // loadUser leads to the failure branch.
            if (forumInfo.isSignedIn()) {
                appContext.credentialStore.setLoginName(forumInfo, name);
                appContext.credentialStore.setLoginPassword(forumInfo, password);
                setResult(RESULT_OK);
                finish();
            }
            else {
                // After this, hasCredentials is false, so a refused attempt leaves no login held
                // for later loads.
                appContext.forumManager.setCredentials(null, null);
                Toast.makeText(ForumSignInActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
