/*
 * doLogin reuses a ReqData cached under a "PROVIDER:user" key for the life of the process. On a
 * miss, or whenever doForceLogin is called directly, a new thread posts the form to the server's
 * login path.
 */
package ru.melnonex.pokemonfinder.utils;

import android.app.Activity;

import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Signs in to the game server off the UI thread and hands the result back on it. */
public class LoginHelper {

    /**
     * A ConcurrentHashMap, because worker threads write it while doLogin reads it from the
     * caller's thread.
     */
    private static final Map<String, ReqData> sSessions = new ConcurrentHashMap<>();

    public static void doLogin(Activity activity, ReqData.PROVIDER provider, String user, String passwd, Consumer<ReqData> consumer) {
        ReqData session = sSessions.get(provider.name() + ":" + user);
        if (session != null) {
            activity.runOnUiThread(() -> consumer.accept(session));
        } else {
            doForceLogin(activity, provider, user, passwd, consumer);
        }
    }

    public static void doForceLogin(Activity activity, ReqData.PROVIDER provider, String user, String passwd, Consumer<ReqData> consumer) {
        new Thread(() -> {
            try {
                // trim strips surrounding whitespace, such as a trailing newline, from the answer.
                // A non-200 answer throws IOException inside post and reaches the consumer's
                // onThrow instead.
                String token = NetworkHelper.post("login", "provider=" + provider.name()
                        + "&user=" + URLEncoder.encode(user, "UTF-8")
                        + "&password=" + URLEncoder.encode(passwd, "UTF-8")).trim();
                ReqData reqData = new ReqData(provider, token);
                // The session is cached only after a successful answer, so a refused sign-in
                // leaves the cache unchanged.
                sSessions.put(provider.name() + ":" + user, reqData);
                activity.runOnUiThread(() -> consumer.accept(reqData));
            } catch (Throwable th) {
                activity.runOnUiThread(() -> consumer.onThrow(th));
            }
        }).start();
    }
}
