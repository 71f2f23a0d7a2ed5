/*
 * Handles Firebase Cloud Messaging events. A data message whose status is "new_pm" becomes a
 * notification, and a refreshed token is sent to a server together with the previously saved token
 * before the new one is stored. The saved token lives in the "userData" shared preferences under
 * the key MySharedPref writes, so onNewToken must read the old value before saveToken overwrites
 * it. The notification code reads title, description, url, number, sound, img and id from the
 * message data map. Exceptions caught in onNewToken, onMessageReceived, sendNotification and
 * getBitmapFromURL are shown as toasts only when isDebug is true.
 */
package talneno.top.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    public String baseUrl = MainActivity.baseUrl;

    /**
     * When true, caught exceptions appear as short toasts; the number prefix tells which catch
     * produced each one.
     */
    public Boolean isDebug = false;

    /**
     * The deletion runs asynchronously and its result is only logged, so this method returns
     * before the token is gone.
     */
    public static void deleteFirToken(){
        Log.d("TokenFir","deleteFirToken");
        FirebaseMessaging.getInstance().deleteToken()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Log.d("MyFirebaseService", "Token deleted successfully.");
                    } else {
                        Log.e("MyFirebaseService", "Failed to delete token.", task.getException());
                    }
                });

    }
    @Override
    public void onNewToken(String token) {
        try {
            super.onNewToken(token);

            MySharedPref mySharedPref = new MySharedPref(this);

            SharedPreferences userData = getSharedPreferences("userData", Context.MODE_PRIVATE);

            Log.d("firToken","new");
            // This is the token the server last received, read before saveToken below overwrites
            // it. On the first token it is null, so the new token is only saved and nothing is
            // sent.
            String localDta_TOKEN_FIR = userData.getString("localDta_TOKEN_FIR",null);
            if(localDta_TOKEN_FIR!=null){
                Log.d("firToken","last");
                String localDta_TOKEN_USERS = userData.getString("localDta_TOKEN_USERS",null);
                // Runs synchronously before the save. SendTokenToServer catches only IOException,
                // so an unchecked exception from it reaches the catch here and skips saveToken.
                SendTokenToServer(token,localDta_TOKEN_FIR,localDta_TOKEN_USERS);
            }
            // Writes to the same preferences and key read above, so the next refresh sends this
            // value as lstToken.
            mySharedPref.saveToken(token);
        }catch (Exception e){
            Log.d("firToken","error:"+e.getMessage());
            if(isDebug){Toast.makeText(getApplicationContext(),"57:"+e.getMessage(),Toast.LENGTH_SHORT).show();}
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The empty default lets a message without a "status" field fall through without a
        // notification instead of failing on equals.
        String status = "";
        try {
            if (remoteMessage.getData().get("status") != null) {
                status = remoteMessage.getData().get("status");
            }
            if (status.equals("new_pm")) {
                sendNotification(remoteMessage);
            }
        }catch (Exception e){
            if(isDebug){Toast.makeText(getApplicationContext(),"76:"+e.getMessage(),Toast.LENGTH_SHORT).show();}
        }
    }

    private void sendNotification(RemoteMessage rxMessage) {
        try {
            Log.d("token","oji");
            Log.d("notif","sendNotification");
            Map<String, String> data = rxMessage.getData();
            String title = data.get("title");
            String description = data.get("description");
            Log.d("notif",String.valueOf(description));
            Intent resultIntent = new Intent(this, MainActivity.class);
            // PendingIntent matching ignores extras but not the action. A unique action therefore
            // gives each notification with a url its own PendingIntent, and earlier notifications
            // keep their own URL extra. Messages without a url all share one PendingIntent.
            if (data.get("url") != null) {
                resultIntent.putExtra("URL", data.get("url"));
                resultIntent.setAction(Long.toString(System.currentTimeMillis()));
            }
            // FLAG_MUTABLE is added only on Android 12 and later, which require a mutability flag.
            // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, (getString(R.string.app_name)));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                Log.d("notifr","b"+importance);
                // Both the channel id and the name are the app name string, the same id that the
                // last setChannelId call assigns to the notification.
                NotificationChannel notificationChannel = new NotificationChannel((getString(R.string.app_name)), (getString(R.string.app_name)), importance);
                notificationChannel.setDescription(description);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(false);
                notificationManager.createNotificationChannel(notificationChannel);
                notificationBuilder.setChannelId((getString(R.string.app_name) + (getString(R.string.app_name))));
                if (data.get("number") != null) {
                    // A non-numeric value makes parseInt throw, and the catch below then drops the
                    // whole notification.
                    notificationBuilder.setNumber(Integer.parseInt(data.get("number")));
                }
                // Only the exact value "on" keeps sound. Any other value, or a missing field,
                // makes the notification silent and alert only once.
                if ("on".equals(data.get("sound"))) {
                    notificationChannel.enableVibration(true);
                } else {
                    notificationBuilder.setSilent(true);
                    notificationBuilder.setOnlyAlertOnce(true);
                    notificationChannel.enableVibration(false);
                    notificationChannel.setSound(null, null);
                }
                // The literal text "null" counts as a missing image. The download is synchronous
                // and happens before the notification is posted. If it fails, the large icon is
                // set to null. This runs only on Android 8.0 and later, inside this block.
                if (data.get("img") != null && !data.get("img").equals("null")) {
                    notificationBuilder.setLargeIcon(getBitmapFromURL(data.get("img")));
                }
            }
            notificationBuilder.setSmallIcon(R.drawable.ic_notif);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(description);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setVibrate(new long[]{500, 500});
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            notificationBuilder.setContentIntent(resultPendingIntent);
            // This call comes last among the channel settings, so this id is the one the
            // notification is posted to.
            notificationBuilder.setChannelId((getString(R.string.app_name)));
            // Without an "id" field every notification uses id 0 and replaces the one before it.
            // For example, ids "7" and "8" show two notifications, while two messages without an
            // id show one.
            int notificationId = 0;
            if (data.get("id") != null) {
                notificationId = Integer.parseInt(data.get("id"));
            }
            notificationManager.notify(notificationId, notificationBuilder.build());

        }catch (Exception e){
            if(isDebug){Toast.makeText(getApplicationContext(),"159:"+e.getMessage(),Toast.LENGTH_SHORT).show();}
        }
    }

    /**
     * Downloads and decodes the image on the calling thread. Returns null on any exception, or
     * when BitmapFactory cannot decode the stream.
     */
    public Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (Exception e) {
            if(isDebug){Toast.makeText(getApplicationContext(),"179:"+e.getMessage(),Toast.LENGTH_SHORT).show();}
            return null;
        }
    }
    public boolean SendTokenToServer(String newToken,String lstToken,String forUsers) {

        Log.d("TokenFir","SendTokenToServer");
        Log.d("TokenFir","new");
        Log.d("TokenFir","lst");
        Log.d("TokenFir","forUsers");

        HttpsURLConnection connection = null;
        try {

            // The values are concatenated into the query string as given, so a null forUsers
            // becomes the text "null".
            URL url = new URL(MainActivity.apiFirOnNewToken+"?newToken="+newToken+"&lstToken="+lstToken+"&forUsers="+forUsers+"&typ=ludoxapp");
            connection = (HttpsURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            connection.addRequestProperty("Content-Length", "0");
            connection.addRequestProperty("Content-Type", "application/json");

            connection.setUseCaches(false);

            // getResponseCode sends the request. On 200 the body is read to the end and discarded;
            // any other status is ignored.
            int status = connection.getResponseCode();
            if (status == HttpsURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuffer responseBody = new StringBuffer("");
                while ((inputLine = in.readLine()) != null) {
                    responseBody.append(inputLine);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if( connection != null ) {
                connection.disconnect();
            }
        }
        // Returns true on every path, whether or not the request succeeded.
        return true;
    }
    }
