/*
 * Keeps the Firebase token in the private "userData" preferences under the key
 * "localDta_TOKEN_FIR", the same key MyFirebaseMessagingService reads directly.
 */
package talneno.top.app;

import android.content.Context;
import android.content.SharedPreferences;

public class MySharedPref {

    private Context context;
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;
    public MySharedPref(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("userData", Context.MODE_PRIVATE);
        this.editor = context.getSharedPreferences("userData", Context.MODE_PRIVATE).edit();
    }

    public void saveToken(String token) {
        editor.putString("localDta_TOKEN_FIR", token);
        // apply writes to disk asynchronously, but the new value is readable at once.
        editor.apply();
    }

    public String getToken() {
        // Returns "-" when no token has been saved yet.
        return prefs.getString("localDta_TOKEN_FIR", "-");
    }
}
