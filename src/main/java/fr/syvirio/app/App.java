package fr.syvirio.app;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The application: holds the database, the API's base URL and the one ReminderReceiver of the
 * process, and starts the periodic sync.
 */
public class App extends Application {
    public static Database db;
    // base URL of the API, given by the web app's initialize action, for example http://127.0.0.1:8080
    public static String env;

    private static Context context;
    private static ReminderReceiver wr;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        db = new Database(this);

        // SyncJob answers false before Android M, where the repeating alarm syncs instead
        if (!SyncJob.scheduleJob(this)) {
            new SyncReceiver().setNextSyncAlarm(this);
        }
    }

    public static Context getContext() {
        return context;
    }

    public static Database getDb(Context context) {
        if (db == null) {
            db = new Database(context);
        }
        return db;
    }

    public static ReminderReceiver getWr() {
        if (wr == null) {
            wr = new ReminderReceiver();
        }
        return wr;
    }

    public static void log(String message) {
        Log.d("App", message);
    }

    /**
     * Sends a request to env + path. Returns null on any exception, which callers take as "an
     * exception occured".
     */
    public static Response request(String method, String path, String data, String token) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(env + path).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            if (data != null && data.length() > 0) {
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                OutputStream output = connection.getOutputStream();
                output.write(data.getBytes("UTF-8"));
                output.close();
            }

            int code = connection.getResponseCode();
            InputStream input = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            if (input != null) {
                byte[] buffer = new byte[4096];
                int length;
                while ((length = input.read(buffer)) != -1) {
                    content.write(buffer, 0, length);
                }
                input.close();
            }
            connection.disconnect();
            return new Response(code, content.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }
}
