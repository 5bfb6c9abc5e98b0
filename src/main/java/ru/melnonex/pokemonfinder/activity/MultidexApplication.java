/*
 * Installs MultiDex and creates one process-wide PrefsHelper and context in attachBaseContext,
 * which runs before any activity. Activities can then reach saved credentials through the static
 * getPrefHelper.
 */
package ru.melnonex.pokemonfinder.activity;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import ru.melnonex.pokemonfinder.utils.PrefsHelper;

public class MultidexApplication  extends Application {

    private static Context sContext;
    private static PrefsHelper sPrefsHelper;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
        // Stores the base context given to attachBaseContext; both getters return null until this
        // has run.
        sContext = base;
        sPrefsHelper = new PrefsHelper(base);
    }

    public static Context getAppContext(){
        return sContext;
    }
    public static PrefsHelper getPrefHelper(){return sPrefsHelper;}
}
