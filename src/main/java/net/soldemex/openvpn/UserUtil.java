/*
 * Keeps a username and password in the private "user" preferences file behind one lazily created
 * instance. The getters return an empty string when nothing is stored.
 */
package net.soldemex.openvpn;

import android.content.Context;
import android.content.SharedPreferences;

public class UserUtil {

    private SharedPreferences pref = null;
    private SharedPreferences.Editor editor = null;
    private Context context;
    private static UserUtil instance;
    private UserUtil(Context context){
        pref =  context.getSharedPreferences("user", Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    /**
     * Only the first caller's context builds the instance; contexts passed in later calls are
     * ignored.
     */
    public static UserUtil getInstance(Context context){
        if (instance == null){
            instance = new UserUtil(context);
        }
        return instance;
    }

    public String getPassword(){
        return pref.getString("password", "");
    }

    public String getUsername(){
        return pref.getString("username", "");
    }

    public void setPassword(String password){
        editor.putString("password", password);
        // apply writes asynchronously, and the getters see the new value at once.
        editor.apply();
    }

    public void setUsername(String username){
        editor.putString("username", username);
        editor.apply();
    }
}
