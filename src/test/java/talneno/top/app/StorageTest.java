package talneno.top.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keyValueStoreSavesReplacesAndMisses() {
        MyDatabaseHelper db = new MyDatabaseHelper(context);

        db.saveToSQLite("lang", "en");
        assertEquals("en", db.loadFromSQLite("lang"));
        db.saveToSQLite("lang", "fr");
        assertEquals("fr", db.loadFromSQLite("lang"));
        assertEquals("", db.loadFromSQLite("theme"));
    }

    @Test
    public void tokenStoreGivesDashUntilSaved() {
        MySharedPref pref = new MySharedPref(context);

        assertEquals("-", pref.getToken());
        pref.saveToken("abc");
        assertEquals("abc", pref.getToken());
    }
}
