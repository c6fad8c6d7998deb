/*
 * Stores one string per call in the given SharedPreferences; apply() updates memory at once and
 * writes to disk later.
 */
package net.soldemex.openvpn;

import android.content.SharedPreferences;

public class PrefUtil {
    private SharedPreferences prefs;

    public PrefUtil(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public void set_string(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }
}
