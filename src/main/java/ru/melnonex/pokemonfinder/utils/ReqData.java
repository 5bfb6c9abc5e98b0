/*
 * Serializable so the session can travel as an Intent extra. The PROVIDER names also key the
 * stored prefs and the session cache.
 */
package ru.melnonex.pokemonfinder.utils;

import java.io.Serializable;

/** What a sign-in gives the scan: the provider and the session token. */
public class ReqData implements Serializable {

    public enum PROVIDER {PTC, GOOGLE}

    public final PROVIDER provider;
    public final String token;

    public ReqData(PROVIDER provider, String token) {
        this.provider = provider;
        this.token = token;
    }
}
