package ua.valmero.thingspeakmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigureActivityTest {

    private static Intent placing(Integer widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        intent.setClass(RuntimeEnvironment.getApplication(), ThingSpeakMonitorConfigureActivity.class);
        if (widgetId != null)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return intent;
    }

    @Test
    public void newWidgetShowsDefaults() {
        ThingSpeakMonitorConfigureActivity activity = Robolectric
                .buildActivity(ThingSpeakMonitorConfigureActivity.class, placing(7)).setup().get();

        assertEquals("https://api.thingspeak.com/", ((EditText) activity.findViewById(R.id.edTSServer)).getText().toString());
        assertEquals("32", ((TextView) activity.findViewById(R.id.tvFS)).getText().toString());
        assertEquals(22, ((SeekBar) activity.findViewById(R.id.sbFS)).getProgress());
        assertEquals("30", ((TextView) activity.findViewById(R.id.tvTO)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivBlackOn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ivRedOn).getVisibility());
        assertTrue(((CheckBox) activity.findViewById(R.id.cbIconVisibility)).isChecked());
        int transparency = activity.getResources().getInteger(R.integer.DEFAULT_TRANSPARENCY_PROG);
        assertEquals(transparency, ((SeekBar) activity.findViewById(R.id.sbTrans)).getProgress());
        assertEquals(Integer.toString(transparency), ((TextView) activity.findViewById(R.id.tvTransp)).getText().toString());
    }

    @Test
    public void intentWithoutWidgetIdFinishes() {
        ThingSpeakMonitorConfigureActivity activity = Robolectric
                .buildActivity(ThingSpeakMonitorConfigureActivity.class, placing(null)).create().get();

        assertTrue(activity.isFinishing());
    }
}
