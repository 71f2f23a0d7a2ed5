package talneno.top.app;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Posts the crash stack, top-frame line and device details as a form body to a logging endpoint.
 * Every failure while reporting is swallowed; the crash then goes on to the handler that was the
 * default before this one, which ends the process.
 */
public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    public Context context;

    // The default handler before this one. An earlier instance of this class is skipped, so a
    // recreated MainActivity reports a crash once.
    private final Thread.UncaughtExceptionHandler previous;

    public MyUncaughtExceptionHandler() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        previous = current instanceof MyUncaughtExceptionHandler earlier ? earlier.previous : current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex){

        try {
            String message = ex.getMessage();
            String stackTrace = Arrays.toString(ex.getStackTrace());

            // Line of the top stack frame; stays 0 when the trace is empty.
            int line =0;
            StackTraceElement[] stackTraceElements = ex.getStackTrace();
            if (stackTraceElements.length > 0) {
                line = stackTraceElements[0].getLineNumber();
            }

            Log.e("ProLog", String.valueOf(message));

            String userDta = "";
            // Fields are "|"-separated as NAME:value pairs; the last one ends with two spaces
            // instead of "|".
            userDta += "VERSION_NAME:"+BuildConfig.VERSION_NAME+"|";
            userDta += "VERSION_CODE:"+Integer.toString(BuildConfig.VERSION_CODE)+"|";
            userDta += "MODEL:"+Build.MODEL + "|";
            userDta += "MANUFACTURER:"+Build.MANUFACTURER + "|";
            userDta += "BRAND:"+Build.BRAND + "|";
            userDta += "PRODUCT:"+Build.PRODUCT + "|";
            userDta += "ANDROID:"+Build.VERSION.RELEASE + "|";
            userDta += "ANDROID_LVL:"+Integer.toString(Build.VERSION.SDK_INT) + "  ";

            // The crash may come on the main thread, where network access would throw.
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
            URL url = new URL("https://applog.example/charts/appLog.php");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("POST");
            connection.setDoOutput(true);

            String postData = "file=MyUncaughtExceptionHandler&url=app&app=talneno.top.app&typ=app&un=0&line="+line+"&msg="+stackTrace+"&userData="+userDta;

            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(postData.getBytes());
            outputStream.flush();
            outputStream.close();

            // Forces the request to be sent and waits for the server before the response is
            // drained.
            connection.getResponseCode();

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            while ((reader.readLine()) != null);
            reader.close();
        } catch(Exception e){
            e.printStackTrace();
        }
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
