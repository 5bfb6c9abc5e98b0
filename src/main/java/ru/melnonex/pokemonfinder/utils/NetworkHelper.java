/*
 * Gives the app network access through the application context from MultidexApplication, so no
 * caller passes a context. isNetworkAvailable reports whether there is an active connection. post
 * sends a form body to the server_url resource plus a path and returns the whole reply.
 */
package ru.melnonex.pokemonfinder.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import ru.melnonex.pokemonfinder.activity.MultidexApplication;
import ru.melnonex.pokemonfinderpro.R;

public class NetworkHelper {

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) MultidexApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Posts the form to the game server's path and returns the answer; a refusal is an IOException. */
    static String post(String path, String form) throws IOException {
        // The URL is plain concatenation: path gets no separator, so server_url must carry its own
        // trailing slash.
        URL url = new URL(MultidexApplication.getAppContext().getString(R.string.server_url) + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        conn.setDoOutput(true);
        // Turning on output and then writing the body makes HttpURLConnection send the request as
        // a POST.
        conn.getOutputStream().write(form.getBytes("UTF-8"));
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + conn.getResponseCode() + ": " + conn.getResponseMessage());
        }
        // The \A delimiter matches only at the start of input, so next() returns the entire body
        // as one token. An empty body throws NoSuchElementException.
        return new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }
}
