/*
 * Drives the field chart screen and the chart options screen in Robolectric, and checks the URL
 * each loads into its WebView. Each test builds FieldViewActivity from the same intent a widget's
 * chart icon sends. It then presses mode buttons or menu items and reads back the last loaded URL
 * and which mode button is underlined. Chart mode and custom options live in the shared
 * preferences file named by ThingSpeakMonitorConfigureActivity.PREFS_NAME. Robolectric starts that
 * file empty for each test, so a reopened chart sees only what an earlier step of the same test
 * saved.
 */
package ua.valmero.thingspeakmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ChartScreensTest {

    /**
     * Every chart URL the tests expect begins with this prefix, built from the server openChart
     * uses, channel 5, field 2 and the read key "KEY" from chartIntent; the mode parameters follow
     * after an ampersand.
     */
    private static final String CHART = "https://api.thingspeak.com/channels/5/charts/2?api_key=KEY";

    /** The intent a widget's chart icon sends. */
    private static Intent chartIntent(String channel, String field, String server) {
        // The read key is always the literal "KEY", so assertKeyNotLogged can search the log for
        // exactly that text.
        return new Intent(RuntimeEnvironment.getApplication(), FieldViewActivity.class)
                .putExtra(ThingSpeakMonitor.WIDGET_CHANNEL_ID, channel)
                .putExtra(ThingSpeakMonitor.WIDGET_FIELD_ID, field)
                .putExtra(ThingSpeakMonitor.WIDGET_READ_API_KEY, "KEY")
                .putExtra(ThingSpeakMonitor.WIDGET_FIELD_NAME, "Humidity")
                .putExtra(ThingSpeakMonitor.WIDGET_TSURL, server);
    }

    private static ActivityController<FieldViewActivity> openChart() {
        // Channel 5 and field 2 on the public server give exactly the CHART prefix.
        ActivityController<FieldViewActivity> controller = Robolectric
                .buildActivity(FieldViewActivity.class, chartIntent("5", "2", "https://api.thingspeak.com/")).setup();
        // Idles the main looper so anything the activity posted during setup has run before a test
        // reads the WebView.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String loaded(Activity activity) {
        // Returns the URL of the last loadUrl call as recorded by Robolectric's WebView shadow.
        return shadowOf((WebView) activity.findViewById(R.id.vwMain)).getLastLoadedUrl();
    }

    /** The read key may be in the chart URL, but never in the log. */
    static void assertKeyNotLogged() {
        // Only the "myLogs" tag is searched; WidgetUpdateTest calls this too after an update, so
        // any message under that tag that contains the key fails both test classes.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("myLogs"))
            assertFalse(item.msg, item.msg.contains("KEY"));
    }

    private static boolean underlined(Activity activity, int id) {
        // The screen marks the current mode by underlining its button's text, so this tests the
        // paint flag bit rather than any text.
        return (((Button) activity.findViewById(id)).getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0;
    }

    private static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE; the same file holds widget settings and chart options,
        // which is why cancelSavesNothing can expect it to be wholly empty.
        return RuntimeEnvironment.getApplication().getSharedPreferences(ThingSpeakMonitorConfigureActivity.PREFS_NAME, 0);
    }

    @Test
    public void chartOpensInDayModeWhenNoneSaved() {
        FieldViewActivity activity = openChart().get();

        // With nothing saved, the chart opens in day mode, with days=1 and median=15, followed by
        // the width parameter the screen appends.
        assertTrue(loaded(activity).startsWith(CHART + "&days=1&median=15&width="));
        assertTrue(underlined(activity, R.id.bDay));
        assertFalse(underlined(activity, R.id.bHour));
        assertEquals("Field chart: Humidity", activity.getActionBar().getTitle().toString());
    }

    @Test
    public void modeButtonsSwitchUnderlineLoadAndSurvivePause() {
        ActivityController<FieldViewActivity> controller = openChart();
        FieldViewActivity activity = controller.get();

        activity.findViewById(R.id.bHour).performClick();
        // Hour mode replaces days with a start time in yyyy-MM-dd HH:mm:ss form and a signed
        // offset such as +02.0 or -05.0, and also sets color=red.
        assertTrue(loaded(activity).matches(Pattern.quote(CHART) + "&start=\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d&offset=[+-]\\d\\d\\.\\d&width=.*&color=red&.*"));
        assertTrue(underlined(activity, R.id.bHour));
        assertFalse(underlined(activity, R.id.bDay));
        activity.findViewById(R.id.bMonth).performClick();
        // Month mode is expected to send days=30 with median=240, and week mode days=7 with
        // median=60.
        assertTrue(loaded(activity).startsWith(CHART + "&days=30&median=240&"));
        activity.findViewById(R.id.bWeek).performClick();
        assertTrue(loaded(activity).startsWith(CHART + "&days=7&median=60&"));
        assertTrue(underlined(activity, R.id.bWeek));
        // Destroying the activity and opening a fresh one shows that the last chosen mode, week,
        // was stored and is restored in place of the day default.
        controller.pause().stop().destroy();

        assertTrue(loaded(openChart().get()).startsWith(CHART + "&days=7&median=60&"));
        assertKeyNotLogged();
    }

    @Test
    public void menuRefreshReloadsAndOkOrHomeClose() {
        FieldViewActivity activity = openChart().get();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // Refresh reloads the WebView in place exactly once and keeps the screen open, while OK
        // and the action bar's home item each finish it.
        assertEquals(1, shadowOf((WebView) activity.findViewById(R.id.vwMain)).getReloadInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(R.id.action_OK);
        assertTrue(activity.isFinishing());
        FieldViewActivity other = openChart().get();
        // The home item is passed directly to onOptionsItemSelected as a RoboMenuItem.
        other.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(other.isFinishing());
    }

    @Test
    public void missingChannelFieldOrServerCloses() {
        // Each intent blanks one of channel, field or server; only create() runs, so the activity
        // must finish from onCreate.
        Intent[] intents = {chartIntent("", "2", "x/"), chartIntent("5", "", "x/"), chartIntent("5", "2", "")};
        for (Intent intent : intents)
            assertTrue(Robolectric.buildActivity(FieldViewActivity.class, intent).create().get().isFinishing());
    }

    @Test
    public void optionsAreSavedAndTheChartReloadsCustom() {
        FieldViewActivity chart = openChart().get();
        // The options button starts ChartOptionsActivity for a result and already switches the
        // chart to custom mode, whose button bMax becomes underlined.
        chart.findViewById(R.id.bOpts).performClick();
        Intent options = shadowOf(chart).getNextStartedActivityForResult().intent;
        assertEquals(ChartOptionsActivity.class.getName(), options.getComponent().getClassName());
        assertTrue(underlined(chart, R.id.bMax));

        // With nothing saved, the options screen shows: chart-by position 1, 100 results, period
        // 365 with unit position 1, processing type 3 and processing period position 7. At
        // chart-by position 1 the results row is hidden and the period row shown, and processing
        // type 3 shows the processing period row.
        ChartOptionsActivity activity = Robolectric.buildActivity(ChartOptionsActivity.class, options).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner chartBy = activity.findViewById(R.id.spChartBy);
        assertEquals(1, chartBy.getSelectedItemPosition());
        assertEquals("100", ((EditText) activity.findViewById(R.id.edResultsCount)).getText().toString());
        assertEquals("365", ((EditText) activity.findViewById(R.id.edPeriod)).getText().toString());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spPeriod)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) activity.findViewById(R.id.spProcType)).getSelectedItemPosition());
        assertEquals(7, ((Spinner) activity.findViewById(R.id.spProcPeriod)).getSelectedItemPosition());
        assertEquals(View.GONE, activity.findViewById(R.id.llResults).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llPeriod).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llProcPeriod).getVisibility());

        // Setting chart-by and processing type to position 0 swaps the rows: results appear, while
        // period and processing period hide; idling lets the spinners' selection listeners run.
        chartBy.setSelection(0);
        ((Spinner) activity.findViewById(R.id.spProcType)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llResults).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llPeriod).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llProcPeriod).getVisibility());
        ((EditText) activity.findViewById(R.id.edResultsCount)).setText("30");
        ((EditText) activity.findViewById(R.id.edRound)).setText("2");
        ((EditText) activity.findViewById(R.id.edPeriod)).setText("");
        // The period field is emptied before OK, yet the saved period is still 365, the value the
        // screen showed; only results 30 and round 2 appear in the URL.
        activity.findViewById(R.id.bOK).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(30, prefs().getInt(ChartOptionsActivity.PREF_KEY_RESULT_COUNT, 0));
        assertEquals(365, prefs().getInt(ChartOptionsActivity.PREF_KEY_PERIOD, 0));
        // The options screen's result intent is fed back to the chart as its activity result, and
        // the chart then reloads in custom mode with round=2 and results=30, ending with a purple
        // colour and a fixed background.
        shadowOf(chart).receiveResult(options, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertTrue(loaded(chart).startsWith(CHART + "&round=2&results=30&width="));
        assertTrue(loaded(chart).endsWith("&color=purple&bgcolor=FFFFF0"));
        assertKeyNotLogged();
    }

    @Test
    public void cancelSavesNothing() {
        // Built without an intent; the screen shows its fields without one.
        ChartOptionsActivity activity = Robolectric.buildActivity(ChartOptionsActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edResultsCount)).setText("30");
        activity.findViewById(R.id.bCancel).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Cancel must write nothing, so the preferences file is still empty even though 30 was
        // typed.
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void customChartByPeriodStartsThatLongAgoWithItsProcessing() throws Exception {
        // Preset custom options are chart-by position 1, a period of 2 at unit position 0, and
        // processing type 1 at period position 4; the custom chart must start two hours ago and
        // carry average=60.
        prefs().edit().putInt(ChartOptionsActivity.PREF_KEY_CHART_BY, 1).putInt(ChartOptionsActivity.PREF_KEY_PERIOD, 2)
                .putInt(ChartOptionsActivity.PREF_KEY_PERIOD_ITEM, 0).putInt(ChartOptionsActivity.PREF_KEY_PROC_TYPE, 1)
                .putInt(ChartOptionsActivity.PREF_KEY_PROC_PERIOD, 4).commit();
        FieldViewActivity activity = openChart().get();
        activity.findViewById(R.id.bMax).performClick();

        // The start group captures the first date sent; offset and width must follow it.
        Matcher url = Pattern.compile(Pattern.quote(CHART) + "&start=([^&]+)&offset=[^&]+&average=60&width=.*").matcher(loaded(activity));
        assertTrue(loaded(activity), url.matches());
        // The date is parsed in the JVM's default zone, so the check holds only if the URL writes
        // start in that zone; it must lie within a minute of now minus two hours (7,200,000 ms).
        long start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(url.group(1)).getTime();
        long twoHours = 2 * 60 * 60 * 1000;
        assertTrue(Math.abs(System.currentTimeMillis() - twoHours - start) < 60 * 1000);

        // Unit position 2 with period 1 must reach back 30 days, and processing type 4 at position
        // 0 must give timescale=10.
        prefs().edit().putInt(ChartOptionsActivity.PREF_KEY_PERIOD_ITEM, 2).putInt(ChartOptionsActivity.PREF_KEY_PERIOD, 1)
                .putInt(ChartOptionsActivity.PREF_KEY_PROC_TYPE, 4).putInt(ChartOptionsActivity.PREF_KEY_PROC_PERIOD, 0).commit();
        activity = openChart().get();
        activity.findViewById(R.id.bMax).performClick();
        url = Pattern.compile(Pattern.quote(CHART) + "&start=([^&]+)&offset=[^&]+&timescale=10&width=.*").matcher(loaded(activity));
        assertTrue(loaded(activity), url.matches());
        start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(url.group(1)).getTime();
        // Thirty days is 2,592,000,000 ms, more than an int can hold, so the L suffix keeps the
        // product in long.
        assertTrue(Math.abs(System.currentTimeMillis() - 30 * 24 * 60 * 60 * 1000L - start) < 60 * 1000);
    }
}
