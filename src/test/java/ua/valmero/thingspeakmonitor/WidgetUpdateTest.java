/*
 * Runs the widget provider end to end. A test saves a widget's settings with saveTitlePref, sends
 * the broadcast that starts an update, and waits until the update has set its next AlarmManager
 * alarm, which marks the end of a run. It then reads the widget's views through Robolectric's
 * AppWidgetManager shadow. The checks cover text, colours, icons, notifications, chart intents and
 * the request the FakeThingSpeak server received. In the feed each entry carries only one field,
 * so the widget must take each field's newest non-null value.
 */
package ua.valmero.thingspeakmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.TimeZone;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WidgetUpdateTest {

    /**
     * Entry 1 has field1 21.456 at 10:00 with field2 null; entry 2 has field1 null with field2 55
     * at 10:05, so the two fields' values and times come from different entries.
     */
    private static final String FEED = "{\"channel\":{\"id\":5,\"name\":\"Home\",\"field1\":\"Temperature\",\"field2\":\"Humidity\"},"
            + "\"feeds\":[{\"created_at\":\"2026-12-17T10:00:00+0000\",\"entry_id\":1,\"field1\":\"21.456\",\"field2\":null},"
            + "{\"created_at\":\"2026-12-17T10:05:00+0000\",\"entry_id\":2,\"field1\":null,\"field2\":\"55\"}]}";

    private Application app;
    private AppWidgetManager widgets;
    private FakeThingSpeak server;
    private int widgetId;

    @Before
    public void placeWidget() throws Exception {
        // UTC is set before each test, so shown times read 10:00 and 10:05 and the request's
        // timezone parameter is UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        app = RuntimeEnvironment.getApplication();
        widgets = AppWidgetManager.getInstance(app);
        widgetId = shadowOf(widgets).createWidget(ThingSpeakMonitor.class, R.layout.thing_speak_monitor);
        server = new FakeThingSpeak();
        server.body = FEED;
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Settings as the configure screen saves them: channel 5, fields 1 and 2, round 1. */
    private WidgetProperties settings() {
        WidgetProperties wp = new WidgetProperties();
        wp.channelID = "5";
        wp.APIKey = "KEY";
        wp.fieldID = "1";
        // fieldID is text while fieldID2 is a number; 0 means no second field, as
        // oneFieldShowsDayAndNameOptions uses.
        wp.fieldID2 = 2;
        // A timeout of 15 puts the next alarm 15 minutes out after a successful update.
        wp.timeout = 15;
        wp.tsServer = server.url();
        wp.round = "1";
        return wp;
    }

    private void sendUpdate(WidgetProperties wp) {
        // Settings are saved first, under this widget id, for the update to use.
        ThingSpeakMonitorConfigureActivity.saveTitlePref(app, widgetId, wp);
        // The explicit component sends the broadcast to the ThingSpeakMonitor receiver, and only
        // this widget id is listed.
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, ThingSpeakMonitor.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
        app.sendBroadcast(update);
    }

    /** Runs the main looper until the update has set its next alarm, and returns that alarm. */
    static ShadowAlarmManager.ScheduledAlarm awaitAlarm() throws InterruptedException {
        // Package-visible and static so ConfigureActivityTest can reuse it.
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        awaitUntil(() -> alarms.peekNextScheduledAlarm() != null);
        // Fails here with a clear message when no update finished within the wait.
        assertNotNull("no alarm was set", alarms.peekNextScheduledAlarm());
        return alarms.peekNextScheduledAlarm();
    }

    /** Runs the main looper while background tasks work, until done holds or 10 s have passed. */
    static void awaitUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of a 10 ms sleep give about 10 s; each round idles the main looper so
        // results posted back by background work get handled. The condition is checked first, so
        // it returns at once when it already holds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private String text(int id) {
        return ((TextView) shadowOf(widgets).getViewFor(widgetId).findViewById(id)).getText().toString();
    }

    private View view(int id) {
        return shadowOf(widgets).getViewFor(widgetId).findViewById(id);
    }

    private int color(int id) {
        return ((TextView) view(id)).getCurrentTextColor();
    }

    private Notification notification(int id) {
        // Searches Robolectric's active notifications for the given id and returns that
        // notification, or null when none is posted.
        for (android.service.notification.StatusBarNotification n : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications())
            if (n.getId() == id)
                return n.getNotification();
        return null;
    }

    /** The chart intent carries all that FieldViewActivity needs for this field of channel 5. */
    private void assertOpensChart(Intent chart, String field, String fieldName) {
        assertEquals(FieldViewActivity.class.getName(), chart.getComponent().getClassName());
        assertEquals("5", chart.getStringExtra(ThingSpeakMonitor.WIDGET_CHANNEL_ID));
        assertEquals(field, chart.getStringExtra(ThingSpeakMonitor.WIDGET_FIELD_ID));
        assertEquals("KEY", chart.getStringExtra(ThingSpeakMonitor.WIDGET_READ_API_KEY));
        assertEquals(fieldName, chart.getStringExtra(ThingSpeakMonitor.WIDGET_FIELD_NAME));
        assertEquals(server.url(), chart.getStringExtra(ThingSpeakMonitor.WIDGET_TSURL));
    }

    @Test
    public void updateShowsNewestValuesAndSetsNextAlarm() throws Exception {
        // Taken before the update so the alarm is bounded on both sides: at least before plus 15
        // minutes, at most now plus 15 minutes.
        long before = System.currentTimeMillis();
        sendUpdate(settings());
        ShadowAlarmManager.ScheduledAlarm alarm = awaitAlarm();

        // The first request asks for 50 results, with the key and the zone set in placeWidget.
        assertEquals("/channels/5/feeds.json?results=50&api_key=KEY&timezone=UTC", server.requests.get(0));
        assertEquals("Home", text(R.id.tvHeaderL));
        assertEquals("Temperature", text(R.id.tvFieldName));
        // Round "1" turns 21.456 into 21.5, while the second field's 55 is shown as sent.
        assertEquals("21.5", text(R.id.tvMain));
        // With two fields each shows its own time: the left one for field 1 and the right one for
        // field 2.
        assertEquals("10:00", text(R.id.tvDateL));
        assertEquals("Humidity", text(R.id.tvFieldName2));
        assertEquals("55", text(R.id.tvMain2));
        assertEquals("10:05", text(R.id.tvDateR));
        assertEquals(View.VISIBLE, view(R.id.ivChartL).getVisibility());
        // The refresh progress bar is hidden again once the update ends.
        assertEquals(View.GONE, view(R.id.pbRefreshData).getVisibility());
        assertTrue(alarm.getTriggerAtMs() >= before + 15 * 60 * 1000);
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 15 * 60 * 1000);
        // The alarm sends a broadcast, which alarmAndTapOnValueRunTheUpdateAgain fires to start
        // the next update.
        assertTrue(shadowOf(alarm.operation).isBroadcast());

        // The right chart icon opens the chart for field 2, named Humidity.
        view(R.id.ivChartR).performClick();
        assertOpensChart(shadowOf(app).getNextStartedActivity(), "2", "Humidity");
        ChartScreensTest.assertKeyNotLogged();
    }

    @Test
    public void oneFieldShowsDayAndNameOptions() throws Exception {
        WidgetProperties wp = settings();
        // With no second field, empty round and both option values 2, the test expects "number /
        // name" labels, the unrounded 21.456, a date with day and month, and the second value
        // block hidden.
        wp.fieldID2 = 0;
        wp.round = "";
        wp.channelOpts = 2;
        wp.fieldOpts = 2;
        sendUpdate(wp);
        awaitAlarm();

        assertEquals("5 / Home", text(R.id.tvHeaderL));
        assertEquals("1 / Temperature", text(R.id.tvFieldName));
        assertEquals("21.456", text(R.id.tvMain));
        assertEquals("17 December, 10:00", text(R.id.tvDateL));
        assertEquals(View.GONE, view(R.id.llValue2).getVisibility());
    }

    @Test
    public void badRequestShowsBadRequest() throws Exception {
        // A 400 with an empty body must show "Bad request" in place of the field name, "--" as the
        // value, and hide the chart icon.
        server.status = 400;
        server.body = "";
        sendUpdate(settings());
        awaitAlarm();

        assertEquals("Bad request", text(R.id.tvFieldName));
        assertEquals("--", text(R.id.tvMain));
        assertEquals(View.GONE, view(R.id.ivChartL).getVisibility());
    }

    @Test
    public void failedUpdateGreysValueAndRetriesInAMinute() throws Exception {
        // Closing the server first makes the request fail; both values turn grey, and the retry
        // alarm is one minute away instead of the 15-minute timeout.
        server.close();
        long before = System.currentTimeMillis();
        sendUpdate(settings());
        ShadowAlarmManager.ScheduledAlarm alarm = awaitAlarm();

        assertEquals(app.getColor(R.color.ts_gray_transparent), color(R.id.tvMain));
        assertEquals(app.getColor(R.color.ts_gray_transparent), color(R.id.tvMain2));
        assertTrue(alarm.getTriggerAtMs() >= before + 60 * 1000);
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60 * 1000);
    }

    @Test
    public void alarmAndTapOnValueRunTheUpdateAgain() throws Exception {
        sendUpdate(settings());
        ShadowAlarmManager.ScheduledAlarm alarm = awaitAlarm();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

        // Firing the alarm runs a second update, hence a second request.
        alarms.fireAlarm(alarm);
        awaitAlarm();
        assertEquals(2, server.requests.size());

        // Cancels the pending alarm so the next awaitAlarm waits for the one set by the tap-driven
        // update.
        app.getSystemService(AlarmManager.class).cancel(alarms.peekNextScheduledAlarm().operation);
        // Tapping the main value runs an update too, hence a third request.
        view(R.id.tvMain).performClick();
        awaitAlarm();
        assertEquals(3, server.requests.size());
    }

    @Test
    public void valueAboveTopThresholdNotifies() throws Exception {
        WidgetProperties wp = settings();
        // 21.456 is above 20, so the value turns red and the top alert icon shows its "on" image;
        // the bottom threshold of 0 is not crossed, so that icon stays plain.
        wp.alertTop = true;
        wp.alertTopValue = 20;
        wp.alertBottom = true;
        wp.alertBottomValue = 0;
        wp.repeatNSound = true;
        sendUpdate(wp);
        awaitAlarm();

        assertEquals(app.getColor(R.color.ts_red_transparent), color(R.id.tvMain));
        assertEquals(R.drawable.ts_alert_on, shadowOf(((android.widget.ImageView) view(R.id.ivAlarmTop)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ts_alert, shadowOf(((android.widget.ImageView) view(R.id.ivAlarmBottom)).getDrawable()).getCreatedFromResId());
        // A first-field alert posts notification widgetId+1100; repeatNSound makes it insistent,
        // and tapping it opens field 1's chart.
        Notification notification = notification(widgetId + 1100);
        assertNotNull(notification);
        assertTrue((notification.flags & Notification.FLAG_INSISTENT) != 0);
        assertOpensChart(shadowOf(notification.contentIntent).getSavedIntent(), "1", "Temperature");
    }

    @Test
    public void secondFieldBelowBottomThresholdNotifiesForThatField() throws Exception {
        WidgetProperties wp = settings();
        wp.alertTop = true;
        // 21.456 stays below the top threshold of 30, so field 1 stays white with no notification,
        // while field 2's 55 falls under its bottom threshold of 60 and turns red.
        wp.alertTopValue = 30;
        wp.alertBottom2 = true;
        wp.alertBottomValue2 = 60;
        sendUpdate(wp);
        awaitAlarm();

        assertEquals(null, notification(widgetId + 1100));
        assertEquals(app.getColor(R.color.ts_white_transparent), color(R.id.tvMain));
        assertEquals(app.getColor(R.color.ts_red_transparent), color(R.id.tvMain2));
        // The second field's notification uses widgetId+2200, and without repeatNSound it is not
        // insistent.
        Notification notification = notification(widgetId + 2200);
        assertNotNull(notification);
        assertEquals(0, notification.flags & Notification.FLAG_INSISTENT);
        assertOpensChart(shadowOf(notification.contentIntent).getSavedIntent(), "2", "Humidity");
    }

    @Test
    public void networkBackRefreshesPlacedWidgets() throws Exception {
        // Only the settings are saved and no update is sent; with Robolectric's default network
        // info in place, the connectivity broadcast alone must refresh the placed widget.
        ThingSpeakMonitorConfigureActivity.saveTitlePref(app, widgetId, settings());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitAlarm();

        assertEquals("21.5", text(R.id.tvMain));
    }

    @Test
    public void noNetworkRefreshesNothing() throws Exception {
        ThingSpeakMonitorConfigureActivity.saveTitlePref(app, widgetId, settings());
        // Removing the active network info must make the same broadcast do nothing.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling, a short sleep and idling again give any background request the chance to reach
        // the server before the list is checked empty.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void removingWidgetDeletesItsSettings() {
        ThingSpeakMonitorConfigureActivity.saveTitlePref(app, widgetId, settings());
        // The deleted broadcast must remove this widget's settings, leaving the shared file empty.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(app, ThingSpeakMonitor.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ThingSpeakMonitorConfigureActivity.loadTitlePref(app, widgetId, new WidgetProperties()));
        assertTrue(app.getSharedPreferences(ThingSpeakMonitorConfigureActivity.PREFS_NAME, 0).getAll().isEmpty());
    }
}
