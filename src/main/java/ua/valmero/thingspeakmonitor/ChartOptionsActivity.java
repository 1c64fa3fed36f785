/*
 * Lets the user edit chart settings that are stored in the shared preferences file named by
 * ThingSpeakMonitorConfigureActivity.PREFS_NAME. onCreate binds the views and listeners, creates
 * the ChartOptions holder and opens the preferences. onResume copies the stored values into that
 * holder, then into the views, then shows or hides sections to match the spinners. Spinner changes
 * only re-run the visibility logic. OK writes the current view contents back to preferences and
 * returns RESULT_OK; Cancel returns RESULT_CANCELED and writes nothing.
 */
package ua.valmero.thingspeakmonitor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

public class ChartOptionsActivity extends Activity implements View.OnClickListener {
    /**
     * Static and assigned in onCreate; the public loadChartOptions reads it, so it must not be
     * called before an instance's onCreate has run.
     */
    private static SharedPreferences sp;

    private ImageButton bOK;
    private ImageButton bCancel;
    private ChartOptions co;
    private Spinner spChartBy;
    private LinearLayout llResults;
    private EditText edResultCount;
    private LinearLayout llPeriod;
    private EditText edPeriod;
    private Spinner spPeriod;
    private Spinner spProcType;
    private LinearLayout llProcPeriod;
    private Spinner spProcPeriod;
    private EditText edRound;

    /**
     * Each key is read in loadChartOptions and written in saveChartOptions, so renaming one makes
     * previously saved values fall back to the ChartOptions defaults.
     */
    public final static String PREF_KEY_CHART_BY = "chart_by";
    public final static String PREF_KEY_RESULT_COUNT = "result_count";
    public final static String PREF_KEY_PERIOD = "period";
    public final static String PREF_KEY_PERIOD_ITEM = "period_item";
    public final static String PREF_KEY_PROC_TYPE = "proc_type";
    public final static String PREF_KEY_PROC_PERIOD = "proc_period";
    public final static String PREF_KEY_ROUND = "round";

    /**
     * Shared by the chart-by and processing-type spinners; it only refreshes section visibility
     * and never touches co, which is updated only by loading.
     */
    AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
            Log.d("myLogs", "Chart Options Activity: OnItemSelected");
            updateDivsVisibility();
        }

        @Override
        public void onNothingSelected(AdapterView adapterView) {
            Log.d("myLogs", "Chart Options Activity: OnNothingSelected");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("myLogs", "Chart Options Activity: onCreate");
        setContentView(R.layout.chart_options_activity);

        bOK = findViewById(R.id.bOK);
        bCancel = findViewById(R.id.bCancel);
        spChartBy = findViewById(R.id.spChartBy);
        llResults = findViewById(R.id.llResults);
        edResultCount = findViewById(R.id.edResultsCount);
        llPeriod = findViewById(R.id.llPeriod);
        edPeriod = findViewById(R.id.edPeriod);
        spPeriod = findViewById(R.id.spPeriod);
        spProcType = findViewById(R.id.spProcType);
        llProcPeriod = findViewById(R.id.llProcPeriod);
        spProcPeriod = findViewById(R.id.spProcPeriod);
        edRound = findViewById(R.id.edRound);

        bOK.setOnClickListener(this);
        bCancel.setOnClickListener(this);
        spChartBy.setOnItemSelectedListener(mOnItemSelectedListener);
        spProcType.setOnItemSelectedListener(mOnItemSelectedListener);

        co = new ChartOptions();

        // Opened before onResume needs it, since Android always calls onCreate before onResume.
        sp = getSharedPreferences(ThingSpeakMonitorConfigureActivity.PREFS_NAME, MODE_PRIVATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("myLogs", "Chart Options Activity: onResume");

        // Order matters: the views must hold the loaded values before updateDivsVisibility reads
        // spinner positions. Because this runs on every resume, edits not yet confirmed with OK
        // are replaced by the stored values.
        loadChartOptions(co);
        updateViewsFromChartOptions();
        updateDivsVisibility();
        Log.d("myLogs", "Chart Options Activity: onResume - out"+co.chartBy+" "+co.resultCount);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("myLogs", "Chart Options Activity: onPause()");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bOK : {
                Log.d("myLogs", "Chart Options Activity: onClick: OK Pressed");
                // Preferences are written before the result is set and the activity finishes, so
                // the caller sees the new values on return.
                buttonOKPressed();
                setResult(RESULT_OK, new Intent());
                finish();
                break;
            }
            case R.id.bCancel : {
                Log.d("myLogs", "Chart Options Activity: onClick: Cancel Pressed");
                // Nothing is written, so the stored settings stay as they were.
                setResult(RESULT_CANCELED, new Intent());
                finish();
                break;
            }
        }
    }

    /**
     * With nothing stored, every field gets its default; for example chartBy becomes 1, so the
     * chart-by spinner selects position 1 and the period section is shown.
     */
    public void loadChartOptions(ChartOptions co) {
        Log.d("myLogs", "Chart Options Activity: loadChartOptions");

        co.chartBy = sp.getInt(PREF_KEY_CHART_BY, ChartOptions.DEFAULT_CHART_BY);
        co.resultCount = sp.getInt(PREF_KEY_RESULT_COUNT, ChartOptions.DEFAULT_RESULT_COUNT);
        co.period = sp.getInt(PREF_KEY_PERIOD, ChartOptions.DEFAULT_PERIOD);
        co.periodItem = sp.getInt(PREF_KEY_PERIOD_ITEM, ChartOptions.DEFAULT_PERIOD_ITEM);
        co.procType = sp.getInt(PREF_KEY_PROC_TYPE, ChartOptions.DEFAULT_PROC_TYPE);
        co.procPeriod = sp.getInt(PREF_KEY_PROC_PERIOD, ChartOptions.DEFAULT_PROC_PERIOD);
        co.round = sp.getString(PREF_KEY_ROUND, ChartOptions.DEFAULT_ROUND);

    }

    /**
     * Stores spinner positions rather than item text, so reordering a spinner's entries changes
     * what saved values mean. Empty or non-numeric count or period text keeps the value loaded in
     * onResume.
     */
    private void saveChartOptions() {
        int resultCount = co.resultCount;
        int period = co.period;
        try {
            resultCount = Integer.parseInt(edResultCount.getText().toString());
        } catch (NumberFormatException e) {
            // resultCount keeps the loaded value
        }
        try {
            period = Integer.parseInt(edPeriod.getText().toString());
        } catch (NumberFormatException e) {
            // period keeps the loaded value
        }
        // commit writes synchronously; its boolean result is not checked.
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt(PREF_KEY_CHART_BY, spChartBy.getSelectedItemPosition());
        ed.putInt(PREF_KEY_RESULT_COUNT, resultCount);
        ed.putInt(PREF_KEY_PERIOD, period);
        ed.putInt(PREF_KEY_PERIOD_ITEM, spPeriod.getSelectedItemPosition());
        ed.putInt(PREF_KEY_PROC_TYPE, spProcType.getSelectedItemPosition());
        ed.putInt(PREF_KEY_PROC_PERIOD, spProcPeriod.getSelectedItemPosition());
        // Stored as raw text without validation; an empty string matches DEFAULT_ROUND.
        ed.putString(PREF_KEY_ROUND, edRound.getText().toString());
        ed.commit();
    }

    private void buttonOKPressed() {
        saveChartOptions();
    }

    private void updateViewsFromChartOptions() {
        // Stored positions are passed straight to setSelection, so each must be a valid index for
        // that spinner's item list.
        spChartBy.setSelection(co.chartBy);
        // Counts are shown as decimal text, which saveChartOptions parses back.
        edResultCount.setText(Integer.toString(co.resultCount));
        edPeriod.setText(Integer.toString(co.period));
        spPeriod.setSelection(co.periodItem);
        spProcType.setSelection(co.procType);
        spProcPeriod.setSelection(co.procPeriod);
        edRound.setText(co.round);
    }

    /**
     * Reads the spinners' current positions rather than co, so it reflects unsaved selections
     * while the user edits.
     */
    private void updateDivsVisibility() {
        Log.d("myLogs", "Chart Options Activity: updateDivsVisibility");

        // Position 0 means the result-count section is shown and the period section is hidden; any
        // other position does the reverse.
        if(spChartBy.getSelectedItemPosition() == 0) {
            llPeriod.setVisibility(View.GONE);
            llResults.setVisibility(View.VISIBLE);
        } else {
            llPeriod.setVisibility(View.VISIBLE);
            llResults.setVisibility(View.GONE);
        }

        // Position 0 hides the processing-period row; the default procType of 3 therefore shows
        // it.
        if(spProcType.getSelectedItemPosition() == 0) {
            llProcPeriod.setVisibility(View.GONE);
        } else {
            llProcPeriod.setVisibility(View.VISIBLE);
        }

        Log.d("myLogs", "Chart Options Activity: updateDivsVisibility - out");

    }
}
