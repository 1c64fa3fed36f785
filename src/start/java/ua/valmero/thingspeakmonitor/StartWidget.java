package ua.valmero.thingspeakmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * The start: runs the widget in its Android host, Robolectric, doing the launcher's part and no
 * more. It places one widget, opens the configure screen for it, types the server, channel, read
 * key and fields given on the command line, presses OK, waits for the update, prints what the
 * widget shows, then taps the first chart icon and prints the URL the chart screen loads.
 * JUnit's runner only hands the work to Robolectric's sandbox; this is no test.
 *
 * Arguments: SERVER CHANNEL_ID READ_KEY (- for none) FIELD [SECOND_FIELD]
 */
@RunWith(RobolectricTestRunner.class)
public class StartWidget {

    public static void main(String[] args) {
        if (args.length < 4) {
            System.err.println("arguments: SERVER CHANNEL_ID READ_KEY(- for none) FIELD [SECOND_FIELD]");
            System.exit(2);
        }
        System.setProperty("start.args", String.join(" ", args));
        Result result = JUnitCore.runClasses(StartWidget.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void await(int seconds, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < seconds * 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String alert(View root, int id) {
        ImageView icon = root.findViewById(id);
        if (icon.getVisibility() != View.VISIBLE)
            return "not set";
        return shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ts_alert_on ? "ON" : "off";
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("start.args").split(" ");
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);

        // The launcher places the widget and opens its configure screen.
        int widgetId = shadowOf(widgets).createWidget(ThingSpeakMonitor.class, R.layout.thing_speak_monitor);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, ThingSpeakMonitorConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ThingSpeakMonitorConfigureActivity activity = Robolectric
                .buildActivity(ThingSpeakMonitorConfigureActivity.class, configure).setup().get();

        // The user types the settings.
        ((EditText) activity.findViewById(R.id.edTSServer)).setText(args[0]);
        ((EditText) activity.findViewById(R.id.edChannelID)).setText(args[1]);
        ((EditText) activity.findViewById(R.id.edAPIKey)).setText(args[2].equals("-") ? "" : args[2]);
        ((Spinner) activity.findViewById(R.id.spinFieldID)).setSelection(Integer.parseInt(args[3]) - 1);
        if (args.length > 4)
            ((Spinner) activity.findViewById(R.id.spinFieldID2)).setSelection(Integer.parseInt(args[4]));
        await(5, () -> !text(activity.getWindow().getDecorView(), R.id.tvChannelName).isEmpty());
        System.out.println("Configure screen: channel" + text(activity.getWindow().getDecorView(), R.id.tvChannelName)
                + ", field " + ((Spinner) activity.findViewById(R.id.spinFieldID)).getSelectedItem());
        shadowOf(activity).clickMenuItem(R.id.action_OK);
        System.out.println("OK pressed: " + (shadowOf(activity).getResultCode() == android.app.Activity.RESULT_OK ? "widget placed" : "not placed"));

        // The update ends by setting the next update alarm.
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        await(30, () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        View widget = shadowOf(widgets).getViewFor(widgetId);
        System.out.println("Widget " + widgetId + ":");
        System.out.println("  header:  " + text(widget, widget.findViewById(R.id.tvHeaderL).getVisibility() == View.VISIBLE ? R.id.tvHeaderL : R.id.tvHeaderC));
        System.out.println("  field:   " + text(widget, R.id.tvFieldName) + " = " + text(widget, R.id.tvMain)
                + "   at " + text(widget, R.id.tvDateL)
                + "   alerts: top " + alert(widget, R.id.ivAlarmTop) + ", bottom " + alert(widget, R.id.ivAlarmBottom));
        if (widget.findViewById(R.id.llValue2).getVisibility() == View.VISIBLE)
            System.out.println("  field 2: " + text(widget, R.id.tvFieldName2) + " = " + text(widget, R.id.tvMain2)
                    + "   at " + text(widget, R.id.tvDateR)
                    + "   alerts: top " + alert(widget, R.id.ivAlarmTop2) + ", bottom " + alert(widget, R.id.ivAlarmBottom2));
        if (shadowOf(alarms).peekNextScheduledAlarm() != null)
            System.out.println("  next update in " + Math.round((shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis()) / 1000.0) + " s");

        // The user taps the first chart icon.
        View chartIcon = widget.findViewById(R.id.ivChartL);
        if (chartIcon.getVisibility() != View.VISIBLE) {
            System.out.println("No chart icon shown.");
            return;
        }
        chartIcon.performClick();
        Intent chart = shadowOf(app).getNextStartedActivity();
        FieldViewActivity chartScreen = Robolectric.buildActivity(FieldViewActivity.class, chart).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Chart screen loads: " + shadowOf((WebView) chartScreen.findViewById(R.id.vwMain)).getLastLoadedUrl());
    }
}
