/*
 * Stores one name and one password per forum module in the private preferences file "credentials".
 * The keys are built from the module id, e.g. "loginName_1" and "loginPassword_1" for module 1,
 * and the getters return null when nothing was stored.
 */
package com.wellaren.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.data.forum.ForumInfo;

/**
 * Keeps one login (name and password) per forum module in SharedPreferences; null clears it.
 */
public final class CredentialStore
{
    private final SharedPreferences preferences;

    public CredentialStore(Context context)
    {
        preferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
    }

    public String getLoginName(ForumInfo forumInfo)
    {
        return preferences.getString("loginName_" + forumInfo.moduleId, null);
    }

    public String getLoginPassword(ForumInfo forumInfo)
    {
        return preferences.getString("loginPassword_" + forumInfo.moduleId, null);
    }

    public void setLoginName(ForumInfo forumInfo, String loginName)
    {
        // apply() updates the in-memory preferences at once and writes to disk later, so a get
        // right after sees the new value; a null value removes the key.
        preferences.edit().putString("loginName_" + forumInfo.moduleId, loginName).apply();
    }

    public void setLoginPassword(ForumInfo forumInfo, String loginPassword)
    {
        preferences.edit().putString("loginPassword_" + forumInfo.moduleId, loginPassword).apply();
    }
}
