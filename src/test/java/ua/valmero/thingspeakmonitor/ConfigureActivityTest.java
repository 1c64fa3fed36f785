/*
 * Exercises the widget configure screen the way a launcher opens it, with
 * ACTION_APPWIDGET_CONFIGURE and the id of a widget already placed through Robolectric's
 * AppWidgetManager shadow. Tests type into fields, move seek bars, tap colour frames and press
 * menu items. They then check what the screen shows and what it returns, and what saveTitlePref
 * and loadTitlePref hold for that widget id. A FakeThingSpeak answers the channel-name lookup and
 * the widget's first update. The polling helpers awaitUntil and awaitAlarm come from
 * WidgetUpdateTest.
 */
package ua.valmero.thingspeakmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.valmero.thingspeakmonitor.WidgetUpdateTest.awaitAlarm;
import static ua.valmero.thingspeakmonitor.WidgetUpdateTest.awaitUntil;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigureActivityTest {

    /**
     * Lookup reply with a channel name and names for fields 1 and 2 only, and no entries, so field
     * 3 and above keep bare numbers.
     */
    private static final String NAMES = "{\"channel\":{\"id\":5,\"name\":\"Home\",\"field1\":\"Temperature\",\"field2\":\"Humidity\"},\"feeds\":[]}";

    private Application app;
    private FakeThingSpeak server;
    private int widgetId;

    @Before
    public void placeWidget() throws Exception {
        app = RuntimeEnvironment.getApplication();
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ThingSpeakMonitor.class, R.layout.thing_speak_monitor);
        server = new FakeThingSpeak();
        server.body = NAMES;
    }

    @After
    public void stopServer() {
        // Stops the server after every test so it does not outlive the test that started it.
        server.close();
    }

    /**
     * A null id leaves out EXTRA_APPWIDGET_ID altogether, which is how
     * intentWithoutWidgetIdFinishes builds its intent.
     */
    private Intent placing(Integer id) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, ThingSpeakMonitorConfigureActivity.class);
        if (id != null)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        return intent;
    }

    private ThingSpeakMonitorConfigureActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views and listeners
        // are live before a test types.
        return Robolectric.buildActivity(ThingSpeakMonitorConfigureActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static Spinner spinner(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void newWidgetShowsDefaults() {
        ThingSpeakMonitorConfigureActivity activity = open(placing(widgetId));

        // Default server is the public ThingSpeak API.
        assertEquals("https://api.thingspeak.com/", text(activity, R.id.edTSServer));
        // The font size label reads 10 more than its seek bar: progress 22 shows 32 here, 5 shows
        // 15 and 30 shows 40 in later tests.
        assertEquals("32", text(activity, R.id.tvFS));
        assertEquals(22, ((SeekBar) activity.findViewById(R.id.sbFS)).getProgress());
        // The timeout label is progress plus one in later tests (0 shows 1, 44 shows 45, and 9
        // saves 10); the default shown is 30.
        assertEquals("30", text(activity, R.id.tvTO));
        // Black is the default colour, marked by its visible "on" image, while red's marker stays
        // hidden.
        assertEquals(View.VISIBLE, visibility(activity, R.id.ivBlackOn));
        assertEquals(View.GONE, visibility(activity, R.id.ivRedOn));
        assertTrue(((CheckBox) activity.findViewById(R.id.cbIconVisibility)).isChecked());
        // Default transparency comes from an integer resource, and both the seek bar and its label
        // must match it.
        int transparency = activity.getResources().getInteger(R.integer.DEFAULT_TRANSPARENCY_PROG);
        assertEquals(transparency, ((SeekBar) activity.findViewById(R.id.sbTrans)).getProgress());
        assertEquals(Integer.toString(transparency), text(activity, R.id.tvTransp));
    }

    @Test
    public void intentWithoutWidgetIdFinishes() {
        // Only create() runs: without a widget id the screen finishes at once.
        Activity activity = Robolectric.buildActivity(ThingSpeakMonitorConfigureActivity.class, placing(null)).create().get();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void typingChannelLooksUpNamesAndAFailureLeavesNumbers() throws Exception {
        ThingSpeakMonitorConfigureActivity activity = open(placing(widgetId));
        // Field position 1 is chosen before the lookup, so the test can check that the lookup
        // keeps that selection.
        spinner(activity, R.id.spinFieldID).setSelection(1);
        // Server and key are typed before the channel id; the lookup request checked below carries
        // that key.
        type(activity, R.id.edTSServer, server.url());
        type(activity, R.id.edAPIKey, "KEY");
        type(activity, R.id.edChannelID, "5");
        // Polls until the lookup has filled in the name, which the screen shows as " - Home".
        awaitUntil(() -> text(activity, R.id.tvChannelName).equals(" - Home"));

        assertEquals(" - Home", text(activity, R.id.tvChannelName));
        // The lookup asks for no entries, results=0, only the channel's names.
        assertTrue(server.requests.contains("/channels/5/feeds.json?results=0&api_key=KEY"));
        Spinner field = spinner(activity, R.id.spinFieldID);
        Spinner field2 = spinner(activity, R.id.spinFieldID2);
        // In the first spinner position n is field n+1, labelled "number - name" when the channel
        // names that field and with the bare number otherwise, so position 2 reads "3".
        assertEquals("1 - Temperature", field.getAdapter().getItem(0));
        assertEquals("3", field.getAdapter().getItem(2));
        assertEquals(1, field.getSelectedItemPosition());
        // The second spinner starts with "-" for no second field, so position n is field n; its
        // nine items are "-" plus fields 1 to 8.
        assertEquals("-", field2.getAdapter().getItem(0));
        assertEquals("2 - Humidity", field2.getAdapter().getItem(2));
        assertEquals(9, field2.getAdapter().getCount());

        // A 404 for channel 6 must clear the name and put bare numbers back in both spinners, not
        // keep channel 5's labels.
        server.status = 404;
        type(activity, R.id.edChannelID, "6");
        awaitUntil(() -> text(activity, R.id.tvChannelName).isEmpty());
        assertEquals("", text(activity, R.id.tvChannelName));
        assertEquals("1", spinner(activity, R.id.spinFieldID).getAdapter().getItem(0));
        assertEquals("1", spinner(activity, R.id.spinFieldID2).getAdapter().getItem(1));
    }

    @Test
    public void okWithBadEnabledThresholdShowsToastAndSavesNothing() {
        // Each pair is an alert checkbox and its threshold field; the top one gets an empty
        // threshold and the others a non-number, so both empty and unparseable entries are
        // covered.
        int[][] alerts = {{R.id.cbAlertTop, R.id.edAlertTop}, {R.id.cbAlertBottom, R.id.edAlertBottom},
                {R.id.cbAlertTop2, R.id.edAlertTop2}, {R.id.cbAlertBottom2, R.id.edAlertBottom2}};
        for (int[] alert : alerts) {
            // A fresh activity for each pair, so one refused OK cannot affect the next.
            ThingSpeakMonitorConfigureActivity activity = open(placing(widgetId));
            type(activity, R.id.edChannelID, "5");
            ((CheckBox) activity.findViewById(alert[0])).setChecked(true);
            type(activity, alert[1], alert[0] == R.id.cbAlertTop ? "" : "x1");
            shadowOf(activity).clickMenuItem(R.id.action_OK);

            // OK must refuse: show the config_enter_correct toast, keep the screen open and store
            // nothing for the widget.
            assertEquals(activity.getString(R.string.config_enter_correct), ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());
            assertFalse(ThingSpeakMonitorConfigureActivity.loadTitlePref(app, widgetId, new WidgetProperties()));
        }
    }

    @Test
    public void okSavesSettingsStartsUpdateAndReturnsWidgetId() throws Exception {
        // A single entry with field2 at 55.26, so the update after OK can be checked against
        // rounding to one decimal, 55.3.
        server.body = "{\"channel\":{\"name\":\"Home\",\"field2\":\"Humidity\"},\"feeds\":[{\"created_at\":\"2026-12-17T10:00:00+0000\",\"field2\":\"55.26\"}]}";
        ThingSpeakMonitorConfigureActivity activity = open(placing(widgetId));
        type(activity, R.id.edTSServer, server.url());
        type(activity, R.id.edChannelID, "5");
        // Position 1 in the first spinner is field 2, saved as "2".
        spinner(activity, R.id.spinFieldID).setSelection(1);
        type(activity, R.id.edRound, "1");
        // The bottom alert box stays unchecked, so its unparseable threshold does not block OK and
        // is saved as 0, unlike the checked case above.
        type(activity, R.id.edAlertBottom, "not a number");
        ((SeekBar) activity.findViewById(R.id.sbTO)).setProgress(9);
        // The green frame is saved as colour id 3.
        activity.findViewById(R.id.flGreen).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_OK);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result must hand back the same widget id the screen was opened with.
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        WidgetProperties wp = new WidgetProperties();
        assertTrue(ThingSpeakMonitorConfigureActivity.loadTitlePref(app, widgetId, wp));
        assertEquals("5", wp.channelID);
        assertEquals("2", wp.fieldID);
        assertEquals(10, wp.timeout);
        assertEquals(3, wp.colorID);
        assertEquals(0f, wp.alertBottomValue, 0f);
        assertEquals(server.url(), wp.tsServer);
        // OK also starts the first update; waiting for its next alarm ensures the widget's value
        // has been filled in.
        awaitAlarm();
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        assertEquals("55.3", ((TextView) widget.findViewById(R.id.tvMain)).getText().toString());
    }

    @Test
    public void cancelAndHomeFinishCanceled() {
        // The cancel menu item and the action bar's home item are handled alike.
        for (int item : new int[]{R.id.action_cancel, android.R.id.home}) {
            ThingSpeakMonitorConfigureActivity activity = open(placing(widgetId));
            activity.onOptionsItemSelected(new RoboMenuItem(item));

            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        }
        // Neither path stored anything for the widget.
        assertFalse(ThingSpeakMonitorConfigureActivity.loadTitlePref(app, widgetId, new WidgetProperties()));
    }

    @Test
    public void tappingHeaderReopensWithSavedValues() throws Exception {
        // Saved settings with alerts, a second field, a custom colour and rounding, so the
        // reopened screen has non-default values to show in its controls.
        WidgetProperties wp = new WidgetProperties("5", "KEY", "3", 2, 2, 1, 40, 45, false,
                true, false, 30.5f, 0f, false, true, 0f, -4f, 5, 153, true, false, server.url(), "1", "2");
        ThingSpeakMonitorConfigureActivity.saveTitlePref(app, widgetId, wp);
        // Runs one update for these settings and waits for it, so the header tapped below belongs
        // to an updated widget.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, ThingSpeakMonitor.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        awaitAlarm();
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(R.id.llHeader).performClick();
        // The header tap must start the configure screen, and the intent it started is opened
        // unchanged, so the values below are read back for this widget.
        Intent started = shadowOf(app).getNextStartedActivity();
        ThingSpeakMonitorConfigureActivity activity = open(started);
        // Lets work posted during setup, such as spinner selections, settle before reading.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("5", text(activity, R.id.edChannelID));
        assertEquals("KEY", text(activity, R.id.edAPIKey));
        assertEquals(2, spinner(activity, R.id.spinFieldID).getSelectedItemPosition());
        assertEquals(2, spinner(activity, R.id.spinFieldID2).getSelectedItemPosition());
        RadioGroup channel = activity.findViewById(R.id.rgChannel);
        RadioGroup field = activity.findViewById(R.id.rgField);
        // Channel and field display options are radio groups, checked here by child index.
        assertTrue(((RadioButton) channel.getChildAt(2)).isChecked());
        assertTrue(((RadioButton) field.getChildAt(1)).isChecked());
        // Font size 40 at progress 30 and timeout 45 at progress 44 keep the offsets of 10 and 1.
        assertEquals("40", text(activity, R.id.tvFS));
        assertEquals(30, ((SeekBar) activity.findViewById(R.id.sbFS)).getProgress());
        assertEquals("45", text(activity, R.id.tvTO));
        assertEquals(44, ((SeekBar) activity.findViewById(R.id.sbTO)).getProgress());
        assertFalse(((CheckBox) activity.findViewById(R.id.cbIconVisibility)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.cbAlertTop)).isChecked());
        // Thresholds come back as float text, so -4 appears as "-4.0".
        assertEquals("30.5", text(activity, R.id.edAlertTop));
        assertTrue(((CheckBox) activity.findViewById(R.id.cbAlertBottom2)).isChecked());
        assertEquals("-4.0", text(activity, R.id.edAlertBottom2));
        assertTrue(((CheckBox) activity.findViewById(R.id.cbRepeat)).isChecked());
        assertEquals(View.VISIBLE, visibility(activity, R.id.ivCyanOn));
        assertEquals(View.GONE, visibility(activity, R.id.ivBlackOn));
        assertEquals("20", text(activity, R.id.tvTransp));
        assertEquals(20, ((SeekBar) activity.findViewById(R.id.sbTrans)).getProgress());
        assertEquals(153, ((ColorDrawable) activity.findViewById(R.id.flRed).getBackground()).getAlpha());
        assertEquals("1", text(activity, R.id.edRound));
        assertEquals("2", text(activity, R.id.edRound2));
        // The second-field alert block shows because a second field is set; within it only the
        // checked bottom alert shows its threshold row.
        assertEquals(View.VISIBLE, visibility(activity, R.id.llAlerts2));
        assertEquals(View.VISIBLE, visibility(activity, R.id.llAlertBottom2));
        assertEquals(View.GONE, visibility(activity, R.id.llAlertTop2));
    }

    @Test
    public void controlsChangeWhatTheScreenShows() {
        ThingSpeakMonitorConfigureActivity activity = open(placing(widgetId));

        // Tapping a colour frame moves the "on" marker to it and turns the previous choice, black,
        // back to its "off" image.
        activity.findViewById(R.id.flOrange).performClick();
        assertEquals(View.VISIBLE, visibility(activity, R.id.ivOrangeOn));
        assertEquals(View.GONE, visibility(activity, R.id.ivOrangeOff));
        assertEquals(View.GONE, visibility(activity, R.id.ivBlackOn));
        assertEquals(View.VISIBLE, visibility(activity, R.id.ivBlackOff));

        ((SeekBar) activity.findViewById(R.id.sbFS)).setProgress(5);
        ((SeekBar) activity.findViewById(R.id.sbTO)).setProgress(0);
        ((SeekBar) activity.findViewById(R.id.sbTrans)).setProgress(50);
        // Labels follow the seek bars at once: font size 5+10=15, timeout 0+1=1, and transparency
        // as its own progress.
        assertEquals("15", text(activity, R.id.tvFS));
        assertEquals("1", text(activity, R.id.tvTO));
        assertEquals("50", text(activity, R.id.tvTransp));
        assertEquals(0, ((ColorDrawable) activity.findViewById(R.id.flBlue).getBackground()).getAlpha());

        // Threshold rows and the repeat checkbox stay hidden until an alert is checked; checking
        // the top alert shows its row and repeat, but not the bottom row.
        assertEquals(View.GONE, visibility(activity, R.id.llAlertTop));
        assertEquals(View.GONE, visibility(activity, R.id.cbRepeat));
        activity.findViewById(R.id.cbAlertTop).performClick();
        assertEquals(View.VISIBLE, visibility(activity, R.id.llAlertTop));
        assertEquals(View.GONE, visibility(activity, R.id.llAlertBottom));
        assertEquals(View.VISIBLE, visibility(activity, R.id.cbRepeat));

        // Second-field alerts appear only once a second field is chosen; position 3 is field 3,
        // and its selection listener runs when the looper idles.
        assertEquals(View.GONE, visibility(activity, R.id.llAlerts2));
        spinner(activity, R.id.spinFieldID2).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, visibility(activity, R.id.llAlerts2));
        // The second field has its own repeat checkbox, shown once one of its alerts is checked.
        activity.findViewById(R.id.cbAlertBottom2).performClick();
        assertEquals(View.VISIBLE, visibility(activity, R.id.llAlertBottom2));
        assertEquals(View.VISIBLE, visibility(activity, R.id.cbRepeat2));
    }
}
