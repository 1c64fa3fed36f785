package ua.valmero.thingspeakmonitor;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class ThingSpeakMonitor extends AppWidgetProvider {

    /**
     * Intent extra keys that hand a field to the chart screen; they are public so the widget, its
     * alerts and the chart screen use the same names.
     */
    public static final String WIDGET_CHANNEL_ID = "thingspeak_widget_channel_id";
    public static final String WIDGET_READ_API_KEY = "thingspeak_widget_read_api_key";
    public static final String WIDGET_FIELD_ID = "thingspeak_widget_field_id";
    public static final String WIDGET_FIELD_NAME = "thingspeak_widget_field_name";
    public static final String WIDGET_TSURL = "thingspeak_widget_ts_url";
    public static final int DEFAULT_FONT_SIZE = 32;
    public static final int DEFAULT_FONT_SIZE_DELTA = 10;
    /**
     * WidgetProperties starts a new widget at twice this value, giving 60.
     */
    public static final int DEFAULT_TIMEOUT = 30;
    public static final int DEFAULT_TIMEOUT_DELTA = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling super first lets the standard widget broadcasts still reach onUpdate, onDeleted,
        // onEnabled and onDisabled.
        super.onReceive(context, intent);
        Log.d("myLogs", "onReceive - in");
        // Only connectivity-change broadcasts get the extra handling below.
        if (intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Log.d("myLogs", "onReceive: ConnectivityManager.CONNECTIVITY_ACTION - " + ConnectivityManager.CONNECTIVITY_ACTION);
            boolean connected = false;
            ConnectivityManager conn = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // A null result means there is no active network, which counts as disconnected. Only
            // Wi-Fi and mobile networks count as connected.
            NetworkInfo netInfo = conn.getActiveNetworkInfo();
            if (netInfo != null) {
                if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
                    connected = true;
                if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                    connected = true;
            }
            if (connected) {
                Log.d("myLogs", "Internet connected!");
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
                ComponentName componentName = new ComponentName(context.getApplicationContext(), ThingSpeakMonitor.class);
                // On reconnect every placed instance of this provider is refreshed. Nothing runs
                // if none is placed.
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
                if (appWidgetIds != null) {
                    if (appWidgetIds.length > 0) {
                        onUpdate(context, appWidgetManager, appWidgetIds);
                    }
                }
            } else
                Log.d("myLogs", "Internet disconnected!");
            Log.d("myLogs", "onReceive - out");
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("myLogs", "onUpdate");
        // A partial wake lock keeps the CPU running. The lock is held only while the per-widget
        // tasks are started, because execute() returns without waiting for them.
        PowerManager.WakeLock wakeLock = null;
        try {
            final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, // could be PowerManager.FULL_WAKE_LOCK
                    "IOTTM:ThingSpeakMonitorWakelock");
            wakeLock.acquire();
        } catch (Exception e) {
            Log.d("myLogs", "onUpdate: Wakelock failed: " + e.getMessage());
        }
        final int N = appWidgetIds.length;
        Log.d("myLogs", "onUpdate. Widget count: " + N);
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i = 0; i < N; ++i) {
            Log.d("myLogs", "onUpdate: " + appWidgetIds[i] + " - in");

            // Get the layout for the App Widget
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.thing_speak_monitor);

            // Each widget gets its own properties and views, so the background tasks share no
            // state.
            WidgetProperties wp = new WidgetProperties();
            // A fetch starts only when loadTitlePref returns true for this id. Otherwise the
            // widget is left as it is.
            if (ThingSpeakMonitorConfigureActivity.loadTitlePref(context, appWidgetIds[i], wp)) {
                // run Async task to get data from ThingSpeak
                new UpdateTSData(wp, context, views, appWidgetIds[i], appWidgetManager).execute("UpdateTSData");
            }
            Log.d("myLogs", "onUpdate: " + appWidgetIds[i] + " - out");
        }
        if (wakeLock != null)
            wakeLock.release();
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d("myLogs", "onDeleted");

        // When the user deletes the widget, delete the preference associated with it.
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            Log.d("myLogs", "onDeleted: " + appWidgetIds[i]);
            // Each deleted id has its stored settings removed, so a reused id does not inherit
            // them.
            ThingSpeakMonitorConfigureActivity.deleteTitlePref(context, appWidgetIds[i]);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // This is called when an instance the App Widget is created for the first time.
        // For example, if the user adds two instances of your App Widget, this is
        // only called the first time. If you need to open and close or delete a
        // database, you can do that here.
        Log.d("myLogs", "onEnabled");

        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        // This is called when the last instance the App Widget is destroyed.
        // If you have opened or created a database, you can close or delete it here.
        Log.d("myLogs", "onDisabled");
        super.onDisabled(context);
    }
}
