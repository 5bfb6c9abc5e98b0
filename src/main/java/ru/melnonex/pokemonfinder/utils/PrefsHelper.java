/*
 * Wraps the private "prefs" SharedPreferences under the keys "user_" and "passwd_" plus the
 * provider name, so each provider keeps its own pair. An unset value reads as an empty string.
 * Writes use apply, which returns before the disk write finishes.
 */
package ru.melnonex.pokemonfinder.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The stored user name and password of each provider. */
public class PrefsHelper {

    private final SharedPreferences mPrefs;

    public PrefsHelper(Context context) {
        mPrefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public String getUserName(ReqData.PROVIDER provider) {
        return mPrefs.getString("user_" + provider.name(), "");
    }

    public String getPasswd(ReqData.PROVIDER provider) {
        return mPrefs.getString("passwd_" + provider.name(), "");
    }

    public void setUserName(ReqData.PROVIDER provider, String userName) {
        mPrefs.edit().putString("user_" + provider.name(), userName).apply();
    }

    public void setPasswd(ReqData.PROVIDER provider, String passwd) {
        mPrefs.edit().putString("passwd_" + provider.name(), passwd).apply();
    }
}
