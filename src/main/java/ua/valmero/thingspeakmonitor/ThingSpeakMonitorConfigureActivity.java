/*
 * Configuration screen that edits and stores the settings of one home-screen widget, identified by
 * the widget id in the launching intent. onCreate fills the views from the settings saved under
 * that id, or from defaults when none are saved, then attaches the listeners. Editing the channel
 * id or API key starts a UpdateFieldNames task, and updateChannelNames receives its TSNames result
 * to relabel the two field spinners. OK validates the alert thresholds, saves every setting,
 * starts an UpdateTSData task for the widget and returns RESULT_OK. The static save, load and
 * delete helpers can also be called without an instance, using any Context.
 */
package ua.valmero.thingspeakmonitor;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The configuration screen for the {@link ThingSpeakMonitor ThingSpeakMonitor} AppWidget.
 */
public class ThingSpeakMonitorConfigureActivity extends Activity {

    private static final String LOG_TAG = "myLogs";

    /**
     * Name of the single preferences file that holds the settings of all widgets; the settings of
     * each widget are kept apart only by the id appended to every key prefix below.
     */
    public static final String PREFS_NAME = "ua.valmero.thingspeakmonitor.ThingSpeakMonitor";
    /**
     * Each prefix gets the widget id appended as a decimal number, so widget 42 stores its channel
     * id under "chan_id_42". saveTitlePref, loadTitlePref and deleteTitlePref must all use the
     * same set of prefixes.
     */
    private static final String PREF_KEY_CHANNEL_ID = "chan_id_";
    private static final String PREF_KEY_API_KEY = "api_key_";
    private static final String PREF_KEY_FIELD_ID = "field_id_";
    private static final String PREF_KEY_CHANNEL_OPTS = "channel_opts_";
    private static final String PREF_KEY_FIELD_OPTS = "field_opts_";
    private static final String PREF_KEY_FS = "font_size_";
    private static final String PREF_KEY_UPDATE_TIMEOUT = "update_timeout_";
    private static final String PREF_KEY_ICON_VIS = "icon_visibility_";
    private static final String PREF_KEY_FIELD_ID2 = "field_id_2_";
    private static final String PREF_KEY_ALERT_TOP = "alert_top_";
    private static final String PREF_KEY_ALERT_BOTTOM = "alert_bottom_";
    private static final String PREF_KEY_ALERT_TOP2 = "alert_top_2_";
    private static final String PREF_KEY_ALERT_BOTTOM2 = "alert_bottom_2_";
    private static final String PREF_KEY_ALERT_TOP_VALUE = "alert_top_value_";
    private static final String PREF_KEY_ALERT_TOP_VALUE2 = "alert_top_value_2_";
    private static final String PREF_KEY_ALERT_BOTTOM_VALUE = "alert_bottom_value_";
    private static final String PREF_KEY_ALERT_BOTTOM_VALUE2 = "alert_bottom_value_2_";
    private static final String PREF_KEY_REPNSOUND = "repeat_notification_sound_";
    private static final String PREF_KEY_REPNSOUND2 = "repeat_notification_sound_2_";
    private static final String PREF_KEY_COLOR_ID = "rgb_color_id_";
    private static final String PREF_KEY_TRANSP = "transparency_value_";
    private static final String PREF_KEY_TSSERVER = "ts_server_";
    private static final String PREF_KEY_ROUND = "ts_round_";
    private static final String PREF_KEY_ROUND2 = "ts_round2_";

    Context context;

    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads it from the intent extras; it becomes the
     * key suffix for saving and is returned in the result intent.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private EditText edChannelID;
    private TextView tvChan;
    private TextView tvChannelName;
    private EditText edAPIKey;
    private Spinner spFieldID;
    private Spinner spFieldID2;
    private RadioGroup rgChannel;
    private RadioGroup rgField;
    private TextView tvFS;
    private SeekBar sbFS;
    private TextView tvTO;
    private SeekBar sbTO;
    private CheckBox cbIcon;
    private CheckBox cbAlertTop;
    private CheckBox cbAlertBottom;
    private EditText edAlertTop;
    private EditText edAlertBottom;
    private LinearLayout llAlertTop;
    private LinearLayout llAlertBottom;
    private LinearLayout llAlerts2;
    private LinearLayout llAlertTop2;
    private LinearLayout llAlertBottom2;
    private CheckBox cbAlertTop2;
    private CheckBox cbAlertBottom2;
    private EditText edAlertTop2;
    private EditText edAlertBottom2;
    private CheckBox cbRepeat;
    private CheckBox cbRepeat2;
    private FrameLayout flBlack;
    private FrameLayout flRed;
    private FrameLayout flOrange;
    private FrameLayout flGreen;
    private FrameLayout flBlue;
    private FrameLayout flCyan;
    private FrameLayout flPurple;
    private ImageView ivBlackOff;
    private ImageView ivBlackOn;
    private ImageView ivRedOff;
    private ImageView ivRedOn;
    private ImageView ivOrangeOff;
    private ImageView ivOrangeOn;
    private ImageView ivGreenOff;
    private ImageView ivGreenOn;
    private ImageView ivBlueOff;
    private ImageView ivBlueOn;
    private ImageView ivCyanOff;
    private ImageView ivCyanOn;
    private ImageView ivPurpleOff;
    private ImageView ivPurpleOn;
    private TextView tvTransp;
    private SeekBar sbTransp;
    /**
     * Both arrays are ordered black, red, orange, green, blue, cyan, purple, so an index into them
     * is the colour id that gets saved. At most one "on" image should be visible at a time.
     */
    private ImageView[] ivColorBoxOn;
    private ImageView[] ivColorBoxOff;
    private EditText edTSServer;
    private EditText edRound;
    private EditText edRound2;

    /**
     * Shared by the seven colour frames and the four alert checkboxes. A colour frame clears every
     * tick and then shows only its own, so the saved colour id is always the one tapped last. Any
     * other view, which here means the alert checkboxes, falls to the default branch and only
     * refreshes the threshold rows.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d(LOG_TAG, "OnClickListener: " + v.getId());
            switch (v.getId()) {
                case R.id.flBlack:
                    Log.d(LOG_TAG, "OnClickListener: Black");
                    colorHideAllTicks();
                    ivBlackOff.setVisibility(View.GONE);
                    ivBlackOn.setVisibility(View.VISIBLE);
                    break;
                case R.id.flRed:
                    Log.d(LOG_TAG, "OnClickListener: Red");
                    colorHideAllTicks();
                    ivRedOff.setVisibility(View.GONE);
                    ivRedOn.setVisibility(View.VISIBLE);
                    break;
                case R.id.flOrange:
                    Log.d(LOG_TAG, "OnClickListener: Orange");
                    colorHideAllTicks();
                    ivOrangeOff.setVisibility(View.GONE);
                    ivOrangeOn.setVisibility(View.VISIBLE);
                    break;
                case R.id.flGreen:
                    Log.d(LOG_TAG, "OnClickListener: Green");
                    colorHideAllTicks();
                    ivGreenOff.setVisibility(View.GONE);
                    ivGreenOn.setVisibility(View.VISIBLE);
                    break;
                case R.id.flBlue:
                    Log.d(LOG_TAG, "OnClickListener: Blue");
                    colorHideAllTicks();
                    ivBlueOff.setVisibility(View.GONE);
                    ivBlueOn.setVisibility(View.VISIBLE);
                    break;
                case R.id.flCyan:
                    Log.d(LOG_TAG, "OnClickListener: Cyan");
                    colorHideAllTicks();
                    ivCyanOff.setVisibility(View.GONE);
                    ivCyanOn.setVisibility(View.VISIBLE);
                    break;
                case R.id.flPurple:
                    Log.d(LOG_TAG, "OnClickListener: Purple");
                    colorHideAllTicks();
                    ivPurpleOff.setVisibility(View.GONE);
                    ivPurpleOn.setVisibility(View.VISIBLE);
                    break;
                default:
                    updateFAVisibility();
            }
        }
    };

    /**
     * Attached only to the second-field spinner, so choosing "-" or a real field there shows or
     * hides the whole second alert block.
     */
    AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Log.d(LOG_TAG, "OnItemSelected: spinFieldID2");
            updateFAVisibility();
        }
        public void onNothingSelected(AdapterView parent) {
            Log.d(LOG_TAG, "OnNothingSelected: spinFieldID2");
        }
    };


    // when channel id or API key change, fetch channel and field names from the server
    TextWatcher textWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Runs on every single character change in the channel id or API key, and also when
        // onCreate calls setText on those fields. Each call starts a new UpdateFieldNames task
        // with the current server, channel id and API key texts; the result is delivered back
        // through updateChannelNames.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d(LOG_TAG, "onTextChanged");
            new UpdateFieldNames(edTSServer.getText().toString(),
                    edChannelID.getText().toString(), edAPIKey.getText().toString(), ThingSpeakMonitorConfigureActivity.this).execute("UpdateFieldNmes");
        }
    };


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.conf_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case (R.id.action_OK): {
                onClickOK();
                return true;
            }
            case (R.id.action_cancel): {
                finish();
                return true;
            }
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.d(LOG_TAG, "ConfActivity -> onCreate: in");

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        // Views must be looked up after setContentView; every later step in onCreate and the
        // listeners relies on these references being set.
        setContentView(R.layout.thing_speak_monitor_configure);
        TextView t = findViewById(R.id.linkToPolicy);
        // Makes links inside the policy text respond to taps instead of being plain text.
        t.setMovementMethod(LinkMovementMethod.getInstance());

        //get pointers
        edChannelID = findViewById(R.id.edChannelID);
        tvChan = findViewById(R.id.tvChan);
        tvChannelName = findViewById(R.id.tvChannelName);
        edAPIKey = findViewById(R.id.edAPIKey);
        spFieldID = findViewById(R.id.spinFieldID);
        spFieldID2 = findViewById(R.id.spinFieldID2);
        rgChannel = findViewById(R.id.rgChannel);
        rgField = findViewById(R.id.rgField);
        tvFS = findViewById(R.id.tvFS);
        sbFS = findViewById(R.id.sbFS);
        tvTO = findViewById(R.id.tvTO);
        sbTO = findViewById(R.id.sbTO);
        cbIcon = findViewById(R.id.cbIconVisibility);
        llAlertTop = findViewById(R.id.llAlertTop);
        llAlertBottom = findViewById(R.id.llAlertBottom);
        cbAlertTop = findViewById(R.id.cbAlertTop);
        cbAlertBottom = findViewById(R.id.cbAlertBottom);
        edAlertTop = findViewById(R.id.edAlertTop);
        edAlertBottom = findViewById(R.id.edAlertBottom);
        llAlerts2 = findViewById(R.id.llAlerts2);
        llAlertTop2 = findViewById(R.id.llAlertTop2);
        llAlertBottom2 = findViewById(R.id.llAlertBottom2);
        cbAlertTop2 = findViewById(R.id.cbAlertTop2);
        cbAlertBottom2 = findViewById(R.id.cbAlertBottom2);
        edAlertTop2 = findViewById(R.id.edAlertTop2);
        edAlertBottom2 = findViewById(R.id.edAlertBottom2);
        cbRepeat = findViewById(R.id.cbRepeat);
        cbRepeat2 = findViewById(R.id.cbRepeat2);
        flBlack = findViewById(R.id.flBlack);
        flRed = findViewById(R.id.flRed);
        flOrange = findViewById(R.id.flOrange);
        flGreen = findViewById(R.id.flGreen);
        flBlue = findViewById(R.id.flBlue);
        flCyan = findViewById(R.id.flCyan);
        flPurple = findViewById(R.id.flPurple);
        ivBlackOn = findViewById(R.id.ivBlackOn);
        ivRedOn = findViewById(R.id.ivRedOn);
        ivOrangeOn = findViewById(R.id.ivOrangeOn);
        ivGreenOn = findViewById(R.id.ivGreenOn);
        ivBlueOn = findViewById(R.id.ivBlueOn);
        ivCyanOn = findViewById(R.id.ivCyanOn);
        ivPurpleOn = findViewById(R.id.ivPurpleOn);
        ivBlackOff = findViewById(R.id.ivBlackOff);
        ivRedOff = findViewById(R.id.ivRedOff);
        ivOrangeOff = findViewById(R.id.ivOrangeOff);
        ivGreenOff = findViewById(R.id.ivGreenOff);
        ivBlueOff = findViewById(R.id.ivBlueOff);
        ivCyanOff = findViewById(R.id.ivCyanOff);
        ivPurpleOff = findViewById(R.id.ivPurpleOff);
        tvTransp = findViewById(R.id.tvTransp);
        sbTransp = findViewById(R.id.sbTrans);
        edTSServer = findViewById(R.id.edTSServer);
        edRound = findViewById(R.id.edRound);
        edRound2 = findViewById(R.id.edRound2);

        //make array from ImageView's
        ivColorBoxOn = new ImageView[]{ivBlackOn, ivRedOn, ivOrangeOn,
                ivGreenOn, ivBlueOn, ivCyanOn, ivPurpleOn};

        //make array from ImageView's
        ivColorBoxOff = new ImageView[]{ivBlackOff, ivRedOff, ivOrangeOff,
                ivGreenOff, ivBlueOff, ivCyanOff, ivPurpleOff};

        Log.d(LOG_TAG, "1");

        // Listeners are attached before the saved values are restored below. Because the text
        // watcher is already active, the setText calls on the channel id and API key trigger name
        // fetches for the restored channel.
        cbAlertTop.setOnClickListener(mOnClickListener);
        cbAlertBottom.setOnClickListener(mOnClickListener);
        cbAlertTop2.setOnClickListener(mOnClickListener);
        cbAlertBottom2.setOnClickListener(mOnClickListener);
        flBlack.setOnClickListener(mOnClickListener);
        flRed.setOnClickListener(mOnClickListener);
        flOrange.setOnClickListener(mOnClickListener);
        flGreen.setOnClickListener(mOnClickListener);
        flBlue.setOnClickListener(mOnClickListener);
        flCyan.setOnClickListener(mOnClickListener);
        flPurple.setOnClickListener(mOnClickListener);
        spFieldID2.setOnItemSelectedListener(mOnItemSelectedListener);

        edChannelID.addTextChangedListener(textWatcher);
        edAPIKey.addTextChangedListener(textWatcher);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.d(LOG_TAG, "ConfActivity -> onCreate: Invalid Widget ID");
            finish();
            return;
        }

        // loadTitlePref fills wp with stored values or its defaults in both cases; the branch only
        // decides whether the views show the stored widget or a fresh one.
        WidgetProperties wp = new WidgetProperties();
        if (loadTitlePref(ThingSpeakMonitorConfigureActivity.this, mAppWidgetId, wp)) {
            // The server text is set before the channel id and API key so that the fetch fired by
            // their setText calls already uses the restored server. The radio groups then check
            // the child at the saved index.
            edTSServer.setText(wp.tsServer);
            Log.d(LOG_TAG, "TS Server: " + wp.tsServer);
            edChannelID.setText(wp.channelID);
            // The field id is stored as the text "1" to "8" while spinner positions run 0 to 7, so
            // "3" selects position 2. A stored value that is not a number would make parseInt
            // throw here.
            spFieldID.setSelection(Integer.parseInt(wp.fieldID) - 1);
            Log.d(LOG_TAG, "2");
            // The second field is stored as the raw spinner position, where 0 is the "-" entry
            // meaning no second field and 1 to 8 are fields.
            spFieldID2.setSelection(wp.fieldID2);
            Log.d(LOG_TAG, "3");
            edAPIKey.setText(wp.APIKey);
            ((RadioButton) rgChannel.getChildAt(wp.channelOpts)).setChecked(true);
            ((RadioButton) rgField.getChildAt(wp.fieldOpts)).setChecked(true);
            tvFS.setText(Integer.toString(wp.fontSize));
            // The seek bar holds the font size minus DEFAULT_FONT_SIZE_DELTA, and onClickOK adds
            // the delta back. The timeout bar below uses the same offset scheme with
            // DEFAULT_TIMEOUT_DELTA.
            sbFS.setProgress(wp.fontSize - ThingSpeakMonitor.DEFAULT_FONT_SIZE_DELTA);
            tvTO.setText(Integer.toString(wp.timeout));
            sbTO.setProgress(wp.timeout - ThingSpeakMonitor.DEFAULT_TIMEOUT_DELTA);
            cbIcon.setChecked(wp.iconVisibility);
            cbAlertTop.setChecked(wp.alertTop);
            cbAlertBottom.setChecked(wp.alertBottom);
            // Stored floats are shown through Float.toString, so a zero threshold appears as "0.0"
            // and parses back without error in onClickOK.
            edAlertTop.setText(Float.toString(wp.alertTopValue));
            edAlertBottom.setText(Float.toString(wp.alertBottomValue));
            cbAlertTop2.setChecked(wp.alertTop2);
            cbAlertBottom2.setChecked(wp.alertBottom2);
            edAlertTop2.setText(Float.toString(wp.alertTopValue2));
            edAlertBottom2.setText(Float.toString(wp.alertBottomValue2));
            cbRepeat.setChecked(wp.repeatNSound);
            cbRepeat2.setChecked(wp.repeatNSound2);
            colorHideAllTicks();
            // The saved colour id indexes both image arrays directly, so it must be between 0 and
            // 6 for these lines not to throw.
            ivColorBoxOff[wp.colorID].setVisibility(View.GONE);
            ivColorBoxOn[wp.colorID].setVisibility(View.VISIBLE);

            // The stored value is an alpha, turned back into a bar position; for example alpha 153
            // gives round(102 / 5.1) = 20, and both the bar and its label show 20.
            sbTransp.setProgress(alphaToProgress(wp.transp));
            tvTransp.setText(Integer.toString(alphaToProgress(wp.transp)));
            colorSetAllTicksTransparency(wp.transp);

            edRound.setText(wp.round);
            edRound2.setText(wp.round2);
        } else {
            // A new widget starts on the public ThingSpeak API address, field 1, no second field,
            // the first radio option of each group, icon shown, alerts off and black as the
            // colour.
            edTSServer.setText("https://api.thingspeak.com/");
            edChannelID.setText("");
            spFieldID.setSelection(0);
            spFieldID2.setSelection(0);
            edAPIKey.setText("");
            ((RadioButton) rgChannel.getChildAt(0)).setChecked(true);
            ((RadioButton) rgField.getChildAt(0)).setChecked(true);
            tvFS.setText(Integer.toString(ThingSpeakMonitor.DEFAULT_FONT_SIZE));
            sbFS.setProgress(ThingSpeakMonitor.DEFAULT_FONT_SIZE - ThingSpeakMonitor.DEFAULT_FONT_SIZE_DELTA);
            tvTO.setText(Integer.toString(ThingSpeakMonitor.DEFAULT_TIMEOUT));
            sbTO.setProgress(ThingSpeakMonitor.DEFAULT_TIMEOUT - ThingSpeakMonitor.DEFAULT_TIMEOUT_DELTA);
            cbIcon.setChecked(true);

            cbAlertTop.setChecked(false);
            cbAlertBottom.setChecked(false);
            edAlertTop.setText(Float.toString(0));
            edAlertBottom.setText(Float.toString(0));
            cbAlertTop2.setChecked(false);
            cbAlertBottom2.setChecked(false);
            edAlertTop2.setText(Float.toString(0));
            edAlertBottom2.setText(Float.toString(0));
            cbRepeat.setChecked(false);
            cbRepeat2.setChecked(false);
            colorHideAllTicks();
            ivColorBoxOff[0].setVisibility(View.GONE);
            ivColorBoxOn[0].setVisibility(View.VISIBLE);

            // Defaults come from an integer resource in bar units, not as an alpha.
            sbTransp.setProgress(getResources().getInteger(R.integer.DEFAULT_TRANSPARENCY_PROG));
            tvTransp.setText(Integer.toString(getResources().getInteger(R.integer.DEFAULT_TRANSPARENCY_PROG)));
            // wp.transp is not left empty here: loadTitlePref already set it to progressToAlpha of
            // the same default bar position, so the colour swatches match the bar.
            colorSetAllTicksTransparency(wp.transp);

            edRound.setText("");
            edRound2.setText("");
        }

        Log.d(LOG_TAG, "4");
        //if channel id filled - take focus from it and hide the keyboard
        edChannelID.setFocusableInTouchMode(true);
        if (!edChannelID.getText().toString().equals("")) {
            Log.d(LOG_TAG, "44");
            tvChan.setFocusable(true);
            tvChan.setFocusableInTouchMode(true);
            edChannelID.clearFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else {
            Log.d(LOG_TAG, "45");
            tvChan.setFocusable(false);
            tvChan.setFocusableInTouchMode(false);
            tvChan.clearFocus();
            if (edChannelID.requestFocus()) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }

        // setChecked does not fire the click listener, so the alert rows must be brought in line
        // with the restored checkbox states once by hand.
        updateFAVisibility();

        Log.d(LOG_TAG, "5");
        sbFS.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // The label shows the real font size, not the bar position: position p shows p +
                // DEFAULT_FONT_SIZE_DELTA, the inverse of the offset used when restoring.
                tvFS.setText(Integer.toString(progress + ThingSpeakMonitor.DEFAULT_FONT_SIZE_DELTA));
            }
        });
        sbTO.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Same offset scheme as the font size bar, with DEFAULT_TIMEOUT_DELTA.
                tvTO.setText(Integer.toString(progress + ThingSpeakMonitor.DEFAULT_TIMEOUT_DELTA));
            }
        });
        sbTransp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // The label holds the bar position itself, and onClickOK reads this label text,
                // not the bar, when saving. The swatches are repainted live with the matching
                // alpha.
                tvTransp.setText(Integer.toString(progress));
                colorSetAllTicksTransparency(progressToAlpha(progress));
            }
        });

        Log.d(LOG_TAG, "ConfActivity -> onCreate: out");
    }

    /**
     * Maps a bar position to an alpha where 0 is opaque: position 0 gives 255, position 20 gives
     * 255 - 102 = 153, and position 50 gives 0. Positions above 50 would give a negative alpha.
     */
    private static int progressToAlpha(int progress) {
        return 255-(int)Math.round(progress*5.1);
    }

    /**
     * Inverse of progressToAlpha, rounded to the nearest position: alpha 255 gives 0 and alpha 0
     * gives 50. The division is done in double because 5.1 is a double.
     */
    static private int alphaToProgress(int alpha) {
        return (int)Math.round((255-alpha)/5.1);
    }

    void colorSetAllTicksTransparency(int transparency) { // transparency 0 == transparent, 255 == opaque

        // Only the alpha changes; each frame keeps the red, green and blue parts of its colour
        // resource, so the swatches preview the widget background at the chosen transparency.
        int c = getResources().getColor(R.color.cBlack);
        flBlack.setBackgroundColor(Color.argb(transparency, Color.red(c), Color.green(c), Color.blue(c)));

        c = getResources().getColor(R.color.cRed);
        flRed.setBackgroundColor(Color.argb(transparency, Color.red(c), Color.green(c), Color.blue(c)));

        c = getResources().getColor(R.color.cOrange);
        flOrange.setBackgroundColor(Color.argb(transparency, Color.red(c), Color.green(c), Color.blue(c)));

        c = getResources().getColor(R.color.cGreen);
        flGreen.setBackgroundColor(Color.argb(transparency, Color.red(c), Color.green(c), Color.blue(c)));

        c = getResources().getColor(R.color.cBlue);
        flBlue.setBackgroundColor(Color.argb(transparency, Color.red(c), Color.green(c), Color.blue(c)));

        c = getResources().getColor(R.color.cCyan);
        flCyan.setBackgroundColor(Color.argb(transparency, Color.red(c), Color.green(c), Color.blue(c)));

        c = getResources().getColor(R.color.cPurple);
        flPurple.setBackgroundColor(Color.argb(transparency, Color.red(c), Color.green(c), Color.blue(c)));
    }

    /**
     * Shows each threshold row only while its checkbox is checked, and the repeat-sound box only
     * while at least one of its two alerts is on. The second alert block is hidden as a whole when
     * the second spinner is at position 0.
     */
    public void updateFAVisibility() {
        if (cbAlertTop.isChecked()) {
            llAlertTop.setVisibility(View.VISIBLE);
        } else {
            llAlertTop.setVisibility(View.GONE);
        }
        if (cbAlertBottom.isChecked()) {
            llAlertBottom.setVisibility(View.VISIBLE);
        } else {
            llAlertBottom.setVisibility(View.GONE);
        }
        if (cbAlertTop.isChecked() || cbAlertBottom.isChecked()) {
            cbRepeat.setVisibility(View.VISIBLE);
        } else {
            cbRepeat.setVisibility(View.GONE);
        }
        // When the block is hidden its inner rows keep whatever visibility they last had; they are
        // recomputed only while a second field is chosen.
        if (spFieldID2.getSelectedItemPosition() == 0) {
            llAlerts2.setVisibility(View.GONE);
        } else {
            llAlerts2.setVisibility(View.VISIBLE);
            if (cbAlertTop2.isChecked()) {
                llAlertTop2.setVisibility(View.VISIBLE);
            } else {
                llAlertTop2.setVisibility(View.GONE);
            }
            if (cbAlertBottom2.isChecked()) {
                llAlertBottom2.setVisibility(View.VISIBLE);
            } else {
                llAlertBottom2.setVisibility(View.GONE);
            }
            if (cbAlertTop2.isChecked() || cbAlertBottom2.isChecked()) {
                cbRepeat2.setVisibility(View.VISIBLE);
            } else {
                cbRepeat2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads every view into one WidgetProperties, saves it under the current widget id, starts the
     * first data update and closes with RESULT_OK. An invalid threshold for a checked alert stops
     * the whole save: focus moves to that field, a toast is shown, and nothing is stored.
     */
    void onClickOK() {
        Float alertTopValue, alertBottomValue, alertTopValue2, alertBottomValue2;
        Log.d(LOG_TAG, "onCreateClick, ChannelOpts: " +
                rgChannel.indexOfChild(rgChannel.findViewById(rgChannel.getCheckedRadioButtonId())));
        Log.d(LOG_TAG, "onCreateClick, FieldOpts: " +
                rgField.indexOfChild(rgField.findViewById(rgField.getCheckedRadioButtonId())));
        Log.d(LOG_TAG, "onCreateClick, FieldOpts: " + tvFS.getText().toString());
        // Any parse failure, such as empty text or "abc", is fatal only when the matching alert is
        // checked; an unchecked alert silently saves 0. The same rule is repeated for the other
        // three thresholds.
        try {
            alertTopValue = Float.parseFloat(edAlertTop.getText().toString());
        }catch (Exception e) {
            if (cbAlertTop.isChecked()) {
                edAlertTop.requestFocus();
                Toast.makeText(getApplicationContext(), R.string.config_enter_correct, Toast.LENGTH_LONG).show();
                return;
            } else
                alertTopValue = 0f;
        }
        try {
            alertBottomValue = Float.parseFloat(edAlertBottom.getText().toString());
        }catch (Exception e) {
            if (cbAlertBottom.isChecked()) {
                edAlertBottom.requestFocus();
                Toast.makeText(getApplicationContext(), R.string.config_enter_correct, Toast.LENGTH_LONG).show();
                return;
            } else
                alertBottomValue = 0f;
        }
        try {
            alertTopValue2 = Float.parseFloat(edAlertTop2.getText().toString());
        }catch (Exception e) {
            if (cbAlertTop2.isChecked()) {
                edAlertTop2.requestFocus();
                Toast.makeText(getApplicationContext(), R.string.config_enter_correct, Toast.LENGTH_LONG).show();
                return;
            } else
                alertTopValue2 = 0f;
        }
        try {
            alertBottomValue2 = Float.parseFloat(edAlertBottom2.getText().toString());
        }catch (Exception e) {
            if (cbAlertBottom2.isChecked()) {
                edAlertBottom2.requestFocus();
                Toast.makeText(getApplicationContext(), R.string.config_enter_correct, Toast.LENGTH_LONG).show();
                return;
            } else
                alertBottomValue2 = 0f;
        }
        Log.d(LOG_TAG, "onCreateClick: 1");

        // The saved colour is the index of the last visible tick, so with no tick visible it stays
        // 0, which is black. The loop bound comes from a resource and must not exceed the seven
        // entries in the arrays.
        int colorID = 0;
        for (int i = 0; i < getResources().getInteger(R.integer.WIDGET_COLOR_COUNT); ++i) {
            if (ivColorBoxOn[i].getVisibility() == View.VISIBLE)
                colorID = i;
        }
        Log.d(LOG_TAG, "onCreateClick: ColorID: " + colorID);
        // Transparency is rebuilt from the label text, so label "20" saves alpha 153.
        Log.d(LOG_TAG, "Alpha: " + progressToAlpha(Integer.parseInt(tvTransp.getText().toString())));
        // The field id is saved as position plus one in text form, so position 2 saves "3". Each
        // radio option is saved as the index of the checked child, found by its id; this is the
        // index onCreate later passes to getChildAt.
        WidgetProperties wp = new WidgetProperties(edChannelID.getText().toString(), edAPIKey.getText().toString(),
                Integer.toString(spFieldID.getSelectedItemPosition() + 1), spFieldID2.getSelectedItemPosition(),
                rgChannel.indexOfChild(rgChannel.findViewById(rgChannel.getCheckedRadioButtonId())),
                rgField.indexOfChild(rgField.findViewById(rgField.getCheckedRadioButtonId())),
                sbFS.getProgress() + ThingSpeakMonitor.DEFAULT_FONT_SIZE_DELTA, sbTO.getProgress() + ThingSpeakMonitor.DEFAULT_TIMEOUT_DELTA, cbIcon.isChecked(),
                cbAlertTop.isChecked(), cbAlertBottom.isChecked(),
                alertTopValue, alertBottomValue,
                cbAlertTop2.isChecked(), cbAlertBottom2.isChecked(),
                alertTopValue2, alertBottomValue2,
                colorID, progressToAlpha(Integer.parseInt(tvTransp.getText().toString())),
                cbRepeat.isChecked(), cbRepeat2.isChecked(), edTSServer.getText().toString(),
                edRound.getText().toString(), edRound2.getText().toString());
        Log.d(LOG_TAG, "Field 2 props: "+wp.alertTop2+", "+wp.alertTopValue2+", "+wp.alertBottom2+", "+wp.alertBottomValue2);
        // Preferences are written before the update task starts and before the activity finishes,
        // so the saved settings exist when they are next loaded.
        saveTitlePref(ThingSpeakMonitorConfigureActivity.this, mAppWidgetId, wp);

        // start data update for this widget
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.thing_speak_monitor);
        new UpdateTSData(wp, ThingSpeakMonitorConfigureActivity.this, views, mAppWidgetId, appWidgetManager).execute("UpdateTSData");

        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        // The host matches the result to the widget being placed by this id; without RESULT_OK the
        // placement would stay cancelled.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    /**
     * Resets all swatches to their unselected image; callers then make a single one visible. Its
     * loop bound relies on the same colour count resource as onClickOK.
     */
    void colorHideAllTicks() {
        for (int i = 0; i < getResources().getInteger(R.integer.WIDGET_COLOR_COUNT); ++i) {
            ivColorBoxOn[i].setVisibility(View.GONE);
            ivColorBoxOff[i].setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives the names fetched for the current channel and rebuilds both spinner lists.
     * tsNames.fieldNames must hold at least eight entries and channelName must not be null, since
     * both are read without checks.
     */
    public void updateChannelNames(TSNames tsNames) {
        Log.d(LOG_TAG, "ConfActivity -> updateChannelNames");
        Log.d(LOG_TAG, "Channel name: " + tsNames.channelName);
        for (int i=1; i<=8; ++i) {
            Log.d(LOG_TAG, "Field"+i+" name: "+tsNames.fieldNames[i-1]);
        }

        // A non-empty channel name is shown after a dash beside the channel label; an empty name
        // clears any name shown earlier.
        if (!tsNames.channelName.equals("")) {
            tvChannelName.setText(" - " + tsNames.channelName);
        } else
            tvChannelName.setText("");


        String[] field = new String[8];
        String[] field2 = new String[9];
        // Positions are taken before the adapters are swapped and put back afterwards, so a new
        // list of names does not lose the chosen fields.
        int posField = spFieldID.getSelectedItemPosition();
        int posField2 = spFieldID2.getSelectedItemPosition();
        // Entries read as the field number, plus the name when one exists: field 3 named "Temp"
        // becomes "3 - Temp" and an unnamed field 4 stays "4".
        for (int i = 0; i <= 7; i++) {
            field[i] = Integer.toString(i+1);
            if (!tsNames.fieldNames[i].equals(""))
                field[i] += " - " + tsNames.fieldNames[i];
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, field);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spFieldID.setAdapter(adapter);
        spFieldID.setSelection(posField);

        // The second list has an extra "-" entry in front, so its positions run one higher than
        // the first list: position 0 means no second field and position 3 means field 3.
        field2[0] = "-";
        for (int i = 0; i <= 7; i++) {
            field2[i+1] = Integer.toString(i+1);
            if (!tsNames.fieldNames[i].equals(""))
                field2[i+1] += " - " + tsNames.fieldNames[i];
        }
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, field2);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spFieldID2.setAdapter(adapter);
        // Setting the saved position again on the new adapter lets the item listener refresh the
        // second alert block as needed.
        spFieldID2.setSelection(posField2);
    }


    // Write the widget properties to the SharedPreferences object for this widget
    static void saveTitlePref(Context context, int appWidgetId, WidgetProperties wp) {
        Log.d(LOG_TAG, "saveTitlePref");
        Log.d(LOG_TAG, "Field 2 props: "+wp.alertTop2+", "+wp.alertTopValue2+", "+wp.alertBottom2+", "+wp.alertBottomValue2);
        // Writes all 24 settings of one widget and commits them synchronously, so a load that
        // follows right after sees the new values. Saving again for the same id overwrites the
        // keys in place.
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        prefs.putString(PREF_KEY_CHANNEL_ID + appWidgetId, wp.channelID);
        prefs.putString(PREF_KEY_API_KEY + appWidgetId, wp.APIKey);
        prefs.putString(PREF_KEY_FIELD_ID + appWidgetId, wp.fieldID);
        prefs.putInt(PREF_KEY_CHANNEL_OPTS + appWidgetId, wp.channelOpts);
        prefs.putInt(PREF_KEY_FIELD_OPTS + appWidgetId, wp.fieldOpts);
        prefs.putInt(PREF_KEY_FS + appWidgetId, wp.fontSize);
        prefs.putInt(PREF_KEY_UPDATE_TIMEOUT + appWidgetId, wp.timeout);
        prefs.putBoolean(PREF_KEY_ICON_VIS + appWidgetId, wp.iconVisibility);
        prefs.putInt(PREF_KEY_FIELD_ID2 + appWidgetId, wp.fieldID2);
        prefs.putBoolean(PREF_KEY_ALERT_TOP + appWidgetId, wp.alertTop);
        prefs.putBoolean(PREF_KEY_ALERT_BOTTOM + appWidgetId, wp.alertBottom);
        prefs.putFloat(PREF_KEY_ALERT_TOP_VALUE + appWidgetId, wp.alertTopValue);
        prefs.putFloat(PREF_KEY_ALERT_BOTTOM_VALUE + appWidgetId, wp.alertBottomValue);
        prefs.putBoolean(PREF_KEY_ALERT_TOP2 + appWidgetId, wp.alertTop2);
        prefs.putBoolean(PREF_KEY_ALERT_BOTTOM2 + appWidgetId, wp.alertBottom2);
        prefs.putFloat(PREF_KEY_ALERT_TOP_VALUE2 + appWidgetId, wp.alertTopValue2);
        prefs.putFloat(PREF_KEY_ALERT_BOTTOM_VALUE2 + appWidgetId, wp.alertBottomValue2);
        prefs.putInt(PREF_KEY_COLOR_ID + appWidgetId, wp.colorID);
        prefs.putInt(PREF_KEY_TRANSP + appWidgetId, wp.transp);
        prefs.putBoolean(PREF_KEY_REPNSOUND + appWidgetId, wp.repeatNSound);
        prefs.putBoolean(PREF_KEY_REPNSOUND2 + appWidgetId, wp.repeatNSound2);
        prefs.putString(PREF_KEY_TSSERVER + appWidgetId, wp.tsServer);
        prefs.putString(PREF_KEY_ROUND + appWidgetId, wp.round);
        prefs.putString(PREF_KEY_ROUND2 + appWidgetId, wp.round2);
        prefs.commit();
    }

    // Read the widget properties from the SharedPreferences object for this widget.
    // Returns false if no channel id or field id is saved
    static boolean loadTitlePref(Context context, int appWidgetId, WidgetProperties wp) {
        Log.d(LOG_TAG, "loadTitlePref");
        // Every getter has a default, so wp is filled completely even when nothing has been saved
        // for this id. Only the channel id, API key and field id default to null.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        wp.channelID = prefs.getString(PREF_KEY_CHANNEL_ID + appWidgetId, null);
        wp.APIKey = prefs.getString(PREF_KEY_API_KEY + appWidgetId, null);
        wp.fieldID = prefs.getString(PREF_KEY_FIELD_ID + appWidgetId, null);
        wp.channelOpts = prefs.getInt(PREF_KEY_CHANNEL_OPTS + appWidgetId, 0);
        wp.fieldOpts = prefs.getInt(PREF_KEY_FIELD_OPTS + appWidgetId, 0);
        // The font size and timeout defaults are the ones the new-widget branch of onCreate shows.
        wp.fontSize = prefs.getInt(PREF_KEY_FS + appWidgetId, ThingSpeakMonitor.DEFAULT_FONT_SIZE);
        wp.timeout = prefs.getInt(PREF_KEY_UPDATE_TIMEOUT + appWidgetId, ThingSpeakMonitor.DEFAULT_TIMEOUT);
        wp.iconVisibility = prefs.getBoolean(PREF_KEY_ICON_VIS + appWidgetId, true);
        wp.fieldID2 = prefs.getInt(PREF_KEY_FIELD_ID2 + appWidgetId, 0);
        wp.alertTop = prefs.getBoolean(PREF_KEY_ALERT_TOP + appWidgetId, false);
        wp.alertBottom = prefs.getBoolean(PREF_KEY_ALERT_BOTTOM + appWidgetId, false);
        wp.alertTopValue = prefs.getFloat(PREF_KEY_ALERT_TOP_VALUE + appWidgetId, 0);
        wp.alertBottomValue = prefs.getFloat(PREF_KEY_ALERT_BOTTOM_VALUE + appWidgetId, 0);
        wp.alertTop2 = prefs.getBoolean(PREF_KEY_ALERT_TOP2 + appWidgetId, false);
        wp.alertBottom2 = prefs.getBoolean(PREF_KEY_ALERT_BOTTOM2 + appWidgetId, false);
        wp.alertTopValue2 = prefs.getFloat(PREF_KEY_ALERT_TOP_VALUE2 + appWidgetId, 0);
        wp.alertBottomValue2 = prefs.getFloat(PREF_KEY_ALERT_BOTTOM_VALUE2 + appWidgetId, 0);
        wp.repeatNSound = prefs.getBoolean(PREF_KEY_REPNSOUND + appWidgetId, false);
        wp.repeatNSound2 = prefs.getBoolean(PREF_KEY_REPNSOUND2 + appWidgetId, false);
        wp.colorID = prefs.getInt(PREF_KEY_COLOR_ID + appWidgetId, 0);
        // The default transparency is stored in bar units in resources, so it is turned into an
        // alpha here to match what saveTitlePref stores.
        wp.transp = prefs.getInt(PREF_KEY_TRANSP + appWidgetId, progressToAlpha(context.getResources().getInteger(R.integer.DEFAULT_TRANSPARENCY_PROG)));
        // Widgets saved without a server key load the public ThingSpeak API address, the same
        // value onCreate shows for a new widget.
        wp.tsServer = prefs.getString(PREF_KEY_TSSERVER + appWidgetId, "https://api.thingspeak.com/");
        wp.round = prefs.getString(PREF_KEY_ROUND + appWidgetId, "");
        wp.round2 = prefs.getString(PREF_KEY_ROUND2 + appWidgetId, "");
        Log.d(LOG_TAG, "Field 2 props: "+wp.alertTop2+", "+wp.alertTopValue2+", "+wp.alertBottom2+", "+wp.alertBottomValue2);
        return wp.channelID != null && wp.fieldID != null;
    }

    /**
     * Removes exactly the 24 keys that saveTitlePref writes for this id and commits synchronously;
     * keys of other widgets in the same file are left alone. Afterwards loadTitlePref for this id
     * returns false and yields only defaults.
     */
    static void deleteTitlePref(Context context, int appWidgetId) {
        Log.d(LOG_TAG, "deleteTitlePref");
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        prefs.remove(PREF_KEY_CHANNEL_ID + appWidgetId);
        prefs.remove(PREF_KEY_API_KEY + appWidgetId);
        prefs.remove(PREF_KEY_FIELD_ID + appWidgetId);
        prefs.remove(PREF_KEY_CHANNEL_OPTS + appWidgetId);
        prefs.remove(PREF_KEY_FIELD_OPTS + appWidgetId);
        prefs.remove(PREF_KEY_FS + appWidgetId);
        prefs.remove(PREF_KEY_UPDATE_TIMEOUT + appWidgetId);
        prefs.remove(PREF_KEY_ICON_VIS + appWidgetId);
        prefs.remove(PREF_KEY_FIELD_ID2 + appWidgetId);
        prefs.remove(PREF_KEY_ALERT_TOP + appWidgetId);
        prefs.remove(PREF_KEY_ALERT_BOTTOM + appWidgetId);
        prefs.remove(PREF_KEY_ALERT_TOP_VALUE + appWidgetId);
        prefs.remove(PREF_KEY_ALERT_BOTTOM_VALUE + appWidgetId);
        prefs.remove(PREF_KEY_ALERT_TOP2 + appWidgetId);
        prefs.remove(PREF_KEY_ALERT_BOTTOM2 + appWidgetId);
        prefs.remove(PREF_KEY_ALERT_TOP_VALUE2 + appWidgetId);
        prefs.remove(PREF_KEY_ALERT_BOTTOM_VALUE2 + appWidgetId);
        prefs.remove(PREF_KEY_REPNSOUND + appWidgetId);
        prefs.remove(PREF_KEY_REPNSOUND2 + appWidgetId);
        prefs.remove(PREF_KEY_COLOR_ID + appWidgetId);
        prefs.remove(PREF_KEY_TRANSP + appWidgetId);
        prefs.remove(PREF_KEY_TSSERVER + appWidgetId);
        prefs.remove(PREF_KEY_ROUND + appWidgetId);
        prefs.remove(PREF_KEY_ROUND2 + appWidgetId);
        prefs.commit();
    }
}
