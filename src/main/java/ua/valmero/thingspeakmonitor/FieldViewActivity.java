/*
 * Shows a chart of one channel field in a WebView by loading a chart page whose address is built
 * from intent extras, the selected time range and saved chart options. onCreate reads the channel,
 * field, read key and base URL from the intent, and finishes when the channel, field or base URL
 * is empty; otherwise it wires the buttons and posts the first load until the WebView has a size.
 * Range buttons set viewState, changeButtonState underlines the matching button, and getURL turns
 * viewState plus the ChartOptions fields into the query. viewState is written to shared
 * preferences in onPause and read back in onResume. The options button opens ChartOptionsActivity,
 * and the chart is rebuilt only when that screen returns RESULT_OK.
 */
package ua.valmero.thingspeakmonitor;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class FieldViewActivity extends Activity implements View.OnClickListener {

    /**
     * Preferences key under which onPause stores viewState and onResume reads it back.
     */
    private static final String VIEW_STATE = "view_state";
    /**
     * View modes compared in changeButtonState, getURL and onClick; a stored value outside 1..5
     * underlines no button and makes getURL return an empty string.
     */
    private static final int HOUR_VIEW = 1;
    private static final int DAY_VIEW = 2;
    private static final int WEEK_VIEW = 3;
    private static final int MONTH_VIEW = 4;
    private static final int CUSTOM_VIEW = 5;
    /**
     * Looked up in onCreate only on the path where the intent extras are valid.
     */
    private Button bHour, bDay, bWeek, bMonth, bMax;
    private ImageButton bOpts;
    /**
     * Intent extras, each defaulting to an empty string; getURL appends "channels/" directly to
     * tsURL, so tsURL must end with a separator for the path to be valid.
     */
    private String fieldID;
    private String channelID;
    private String readAPIKey;
    private String fieldName;
    private String tsURL;
    /**
     * WebView size in dp, set by the runnable posted in onCreate and sent as the chart width and
     * height; both stay 0 until that runnable runs.
     */
    private int width, height;
    private float scale;
    // Текущий режим отображения графика (HOUR_VIEW..CUSTOM_VIEW)
    private int viewState;
    /**
     * Preferences file for the saved view mode; loadChartOptions opens the same file name through
     * its own local reference.
     */
    private SharedPreferences sp;
    private WebView webView = null;
    /**
     * Chart settings filled by loadChartOptions and read only by the CUSTOM_VIEW branch of getURL.
     */
    private  ChartOptions co;

    /**
     * Marks the active range with a text underline. It first clears the underline bit on all five
     * buttons by ANDing with its complement, which keeps the other paint flags, then ORs the bit
     * back onto the one button matching viewState; without the clearing pass, earlier selections
     * would stay underlined.
     */
    private void changeButtonState() {
        // Снимем подчеркивание со всех кнопок
        bHour.setPaintFlags( (~Paint.UNDERLINE_TEXT_FLAG) & bHour.getPaintFlags());
        bDay.setPaintFlags( (~Paint.UNDERLINE_TEXT_FLAG) & bDay.getPaintFlags());
        bWeek.setPaintFlags( (~Paint.UNDERLINE_TEXT_FLAG) & bWeek.getPaintFlags());
        bMonth.setPaintFlags( (~Paint.UNDERLINE_TEXT_FLAG) & bMonth.getPaintFlags());
        bMax.setPaintFlags( (~Paint.UNDERLINE_TEXT_FLAG) & bMax.getPaintFlags());

        switch (viewState) {
            case HOUR_VIEW:
                bHour.setPaintFlags( Paint.UNDERLINE_TEXT_FLAG | bHour.getPaintFlags());
                break;
            case DAY_VIEW:
                bDay.setPaintFlags( Paint.UNDERLINE_TEXT_FLAG | bDay.getPaintFlags());
                break;
            case WEEK_VIEW:
                bWeek.setPaintFlags( Paint.UNDERLINE_TEXT_FLAG | bWeek.getPaintFlags());
                break;
            case MONTH_VIEW:
                bMonth.setPaintFlags( Paint.UNDERLINE_TEXT_FLAG | bMonth.getPaintFlags());
                break;
            case CUSTOM_VIEW:
                bMax.setPaintFlags( Paint.UNDERLINE_TEXT_FLAG | bMax.getPaintFlags());
                break;
        }
    }

    /**
     * Builds tsURL + "channels/<channel>/charts/<field>?api_key=..." followed by range and size
     * parameters. The fixed ranges use days with a median, while the hour mode and the
     * custom-by-period mode send a start time and a zone offset. Because it reads width and
     * height, a call before the posted measurement sends 0 for both.
     */
    private String getURL() {
        String url = "";
        // Both stay empty if the date code throws, and the URL is then still built with empty
        // start and offset values.
        String StartDate="", Offset="";
        int reqResLimit = 0, reqPeriod = 0;

        url = tsURL + "channels/";

        switch (viewState) {
            case HOUR_VIEW:
                // Вычисляем текущее местное время - 1 час, для отображения данных за последний час
                try {
                    // The start is local wall-clock time with no zone in it, which is why the zone
                    // offset is computed and sent beside it.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // Получим текущее время
                    Calendar c = Calendar.getInstance();
                    Log.d("myLogs", "Field View Activity: GetURL - 1");
                    // Отнимем от него 1 час
                    c.add(Calendar.HOUR, -1);
                    Log.d("myLogs", "Field View Activity: GetURL - 2");
                    // Переведем дату и время в строку
                    StartDate = sdf.format(c.getTime());
                    Log.d("myLogs", "Field View Activity: GetURL: Start Date: " + StartDate);
                    // Получим часовой пояс
                    TimeZone tz = TimeZone.getDefault();
                    // Получим текущее время в мс..
                    Calendar gc = GregorianCalendar.getInstance(tz);
                    // The offset is taken for the current instant, so any daylight saving now in
                    // effect is included. The format is hours and tenths of an hour: 19800000 ms
                    // gives 5 hours and 330 % 60 = 30 minutes, and 30*10/60 = 5, so "+05.5". For
                    // -12600000 ms the result is "-03.5", because both parts are made absolute and
                    // the sign is added separately.
                    long mls = gc.getTimeInMillis();
                    // Узнаем смещение часового пояса в мс.
                    int tzOffset = tz.getOffset(mls);
                    // Преобразуем смещение в часы(чистая часть) и минуты(остаток)
                    Offset = String.format("%02d.%01d", Math.abs(tzOffset / (1000 * 60 * 60)), Math.abs(tzOffset / (1000 * 60) % 60 * 10 / 60));
                    // Добавим знак смещения
                    Offset = (tzOffset >= 0 ? "+" : "-") + Offset;
                    Log.d("myLogs", "Field View Activity: GetURL: Offset: " + Offset);
                } catch (Exception ex) {
                    // A failure is only logged; the hour URL is still returned.
                    Log.e("myLogs", ex.toString());
                }
                url = url + channelID + "/charts/" + fieldID + "?api_key=" + readAPIKey + "&start=" + StartDate + "&offset=" + Offset +
                        "&width=" + width + "&height=" + height + "&type=spline&color=red&bgcolor=FFFFF0";
                return url;
            case DAY_VIEW:
                // Day, week and month use the days parameter with a median value that grows with
                // the range (15, 60, 240), and otherwise differ only in line color.
                url = url + channelID + "/charts/" + fieldID + "?api_key=" + readAPIKey + "&days=1&median=15&width=" + width + "&height=" + height + "&type=spline&color=blue&bgcolor=FFFFF0";
                return url;
            case WEEK_VIEW:
                url = url + channelID + "/charts/" + fieldID + "?api_key=" + readAPIKey + "&days=7&median=60&width=" + width + "&height=" + height + "&type=spline&color=darkblue&bgcolor=FFFFF0";
                return url;
            case MONTH_VIEW:
                url = url + channelID + "/charts/" + fieldID + "?api_key=" + readAPIKey + "&days=30&median=240&width=" + width + "&height=" + height + "&type=spline&color=green&bgcolor=FFFFF0";
                return url;
            case CUSTOM_VIEW:
                // Custom mode asks either for a fixed count of latest results (chartBy 0) or for a
                // start time derived from the configured period, followed by optional processing.
                url = url + channelID + "/charts/" + fieldID + "?api_key=" + readAPIKey;
                // round is added only when non-empty; an empty setting leaves the parameter out.
                if (!co.round.equals("")) {
                    url = url + "&round=" + co.round;
                }
                if (co.chartBy == 0) {
                    url = url + "&results=" + co.resultCount;
                }
                else {
                    // Months count as 30 days. Example: period 2 with periodItem 1 (days) gives
                    // reqPeriod 48, so the start is now minus 48 hours. A periodItem outside 0..2
                    // leaves reqPeriod 0, which puts the start at the current time.
                    int monthDays = 30;
                    // Определяем период в часах
                    switch (co.periodItem) {
                        case 0:
                            reqPeriod = co.period;
                            break;
                        case 1:
                            reqPeriod = co.period * 24;
                            break;
                        case 2:
                            reqPeriod = co.period * 24 * monthDays;
                            break;
                    }
                    // Вычисляем текущее местное время - reqPeriod часов, для отображения данных за выбранный период
                    try {
                        // Same start and offset computation as the hour view, shifted back by
                        // reqPeriod hours instead of one.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // Получим текущее время
                        Calendar c = Calendar.getInstance();
                        Log.d("myLogs", "Field View Activity: GetURL - 1");
                        // Отнимем от него reqPeriod часов
                        c.add(Calendar.HOUR, -reqPeriod);
                        Log.d("myLogs", "Field View Activity: GetURL - 2");
                        // Переведем дату и время в строку
                        StartDate = sdf.format(c.getTime());
                        Log.d("myLogs", "Field View Activity: GetURL: Start Date: " + StartDate);
                        // Получим часовой пояс
                        TimeZone tz = TimeZone.getDefault();
                        // Получим текущее время в мс..
                        Calendar gc = GregorianCalendar.getInstance(tz);
                        long mls = gc.getTimeInMillis();
                        // Узнаем смещение часового пояса в мс.
                        int tzOffset = tz.getOffset(mls);
                        // Преобразуем смещение в часы(чистая часть) и минуты(остаток)
                        Offset = String.format("%02d.%01d", Math.abs(tzOffset / (1000 * 60 * 60)), Math.abs(tzOffset / (1000 * 60) % 60 * 10 / 60));
                        // Добавим знак смещения
                        Offset = (tzOffset >= 0 ? "+" : "-") + Offset;
                        Log.d("myLogs", "Field View Activity: GetURL: Offset: " + Offset);
                    }
                    catch (Exception ex) {
                        Log.e("myLogs", ex.toString());
                    }
                    url = url + "&start=" + StartDate + "&offset=" + Offset;
                    // Every processing type 1..4 maps procPeriod through the same table: 0→10,
                    // 1→15, 2→20, 3→30, 4→60, 5→240, 6→720, 7→1440. procType 0 leaves 0 and later
                    // adds nothing. A procPeriod outside 0..7 keeps 0, and that 0 is still sent.
                    switch (co.procType) {
                        case 0:
                            reqResLimit = 0;
                            break;
                        case 1:
                            switch (co.procPeriod) {
                                case 0:
                                    reqResLimit = 10;
                                    break;
                                case 1:
                                    reqResLimit = 15;
                                    break;
                                case 2:
                                    reqResLimit = 20;
                                    break;
                                case 3:
                                    reqResLimit = 30;
                                    break;
                                case 4:
                                    reqResLimit = 60;
                                    break;
                                case 5:
                                    reqResLimit = 240;
                                    break;
                                case 6:
                                    reqResLimit = 720;
                                    break;
                                case 7:
                                    reqResLimit = 1440;
                                    break;
                            }
                            break;
                        case 2:
                            switch (co.procPeriod) {
                                case 0:
                                    reqResLimit = 10;
                                    break;
                                case 1:
                                    reqResLimit = 15;
                                    break;
                                case 2:
                                    reqResLimit = 20;
                                    break;
                                case 3:
                                    reqResLimit = 30;
                                    break;
                                case 4:
                                    reqResLimit = 60;
                                    break;
                                case 5:
                                    reqResLimit = 240;
                                    break;
                                case 6:
                                    reqResLimit = 720;
                                    break;
                                case 7:
                                    reqResLimit = 1440;
                                    break;
                            }
                            break;
                        case 3:
                            switch (co.procPeriod) {
                                case 0:
                                    reqResLimit = 10;
                                    break;
                                case 1:
                                    reqResLimit = 15;
                                    break;
                                case 2:
                                    reqResLimit = 20;
                                    break;
                                case 3:
                                    reqResLimit = 30;
                                    break;
                                case 4:
                                    reqResLimit = 60;
                                    break;
                                case 5:
                                    reqResLimit = 240;
                                    break;
                                case 6:
                                    reqResLimit = 720;
                                    break;
                                case 7:
                                    reqResLimit = 1440;
                                    break;
                            }
                            break;
                        case 4:
                            switch (co.procPeriod) {
                                case 0:
                                    reqResLimit = 10;
                                    break;
                                case 1:
                                    reqResLimit = 15;
                                    break;
                                case 2:
                                    reqResLimit = 20;
                                    break;
                                case 3:
                                    reqResLimit = 30;
                                    break;
                                case 4:
                                    reqResLimit = 60;
                                    break;
                                case 5:
                                    reqResLimit = 240;
                                    break;
                                case 6:
                                    reqResLimit = 720;
                                    break;
                                case 7:
                                    reqResLimit = 1440;
                                    break;
                            }
                            break;
                    }

                    // The processing type picks the parameter name that carries reqResLimit; for
                    // example, procType 3 with procPeriod 4 appends "&median=60".
                    switch (co.procType) {
                        case 0:
                            break;
                        case 1:
                            url = url + "&average=" + reqResLimit;
                            break;
                        case 2:
                            url = url + "&sum=" + reqResLimit;
                            break;
                        case 3:
                            url = url + "&median=" + reqResLimit;
                            break;
                        case 4:
                            url = url + "&timescale=" + reqResLimit;
                            break;
                    }
                }

                // Size and style are appended for both custom sub-modes, after the range
                // parameters.
                url = url + "&width=" + width + "&height=" + height + "&type=spline&color=purple&bgcolor=FFFFF0";
                return url;
        }
        // Reached only when viewState is none of the five modes.
        return "";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cv_menu, menu);
        return true;
    }

    /**
     * Up (home) and OK both close the activity. Refresh reloads the page already in the WebView,
     * so the start time of the hour or custom views is not recomputed. Returns true for every
     * item, including ids not listed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_refresh:
                // Нажатие на кнопку Обновить
                // Перезагружаем график в вебвью
                webView.reload();
                break;
            case R.id.action_OK:
                // Нажатие на кнопку Ок
                finish();
            break;
        }

        return true;
    }

    /**
     * Fills the passed ChartOptions from the shared preferences file, and any missing key falls
     * back to its ChartOptions default. It runs in onCreate and again after the options screen
     * returns RESULT_OK, so getURL sees the new values.
     */
    public void loadChartOptions(ChartOptions co) {
        Log.d("myLogs", "Chart Options Activity: loadChartOptions");
        SharedPreferences sp = getSharedPreferences(ThingSpeakMonitorConfigureActivity.PREFS_NAME, MODE_PRIVATE);
        co.chartBy = sp.getInt(ChartOptionsActivity.PREF_KEY_CHART_BY, ChartOptions.DEFAULT_CHART_BY);
        co.resultCount = sp.getInt(ChartOptionsActivity.PREF_KEY_RESULT_COUNT, ChartOptions.DEFAULT_RESULT_COUNT);
        co.period = sp.getInt(ChartOptionsActivity.PREF_KEY_PERIOD, ChartOptions.DEFAULT_PERIOD);
        co.periodItem = sp.getInt(ChartOptionsActivity.PREF_KEY_PERIOD_ITEM, ChartOptions.DEFAULT_PERIOD_ITEM);
        co.procType = sp.getInt(ChartOptionsActivity.PREF_KEY_PROC_TYPE, ChartOptions.DEFAULT_PROC_TYPE);
        co.procPeriod = sp.getInt(ChartOptionsActivity.PREF_KEY_PROC_PERIOD, ChartOptions.DEFAULT_PROC_PERIOD);
        co.round = sp.getString(ChartOptionsActivity.PREF_KEY_ROUND, ChartOptions.DEFAULT_ROUND);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("myLogs", "Field View Activity: onCreate");

        setContentView(R.layout.activity_field_view);

        // Опции для настройки параметров графиков
        co = new ChartOptions();
        sp = getSharedPreferences(ThingSpeakMonitorConfigureActivity.PREFS_NAME, MODE_PRIVATE);
        // onResume replaces this with the saved mode (DAY_VIEW if none), and it does so before the
        // posted first load runs.
        viewState = HOUR_VIEW;
        // Ссылка на вебвью, в котором будут отображаться графики ТС
        webView = findViewById(R.id.vwMain);
        // Уcиления для работы с js скриптом
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Для избавления от фона на вьюшке
        webView.setBackgroundColor(Color.TRANSPARENT);
        // !!! Для ускорения отрисовки прозрачной вьюшке
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

        // These defaults let the emptiness checks below work when the extras are missing.
        channelID = "";
        fieldID = "";
        readAPIKey = "";
        fieldName = "";
        tsURL = "";
        // Читаем данные, переданные в интенте
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            channelID = extras.getString(ThingSpeakMonitor.WIDGET_CHANNEL_ID, "");
            fieldID = extras.getString(ThingSpeakMonitor.WIDGET_FIELD_ID, "");
            readAPIKey = extras.getString(ThingSpeakMonitor.WIDGET_READ_API_KEY, "");
            fieldName = extras.getString(ThingSpeakMonitor.WIDGET_FIELD_NAME, "");
            tsURL = extras.getString(ThingSpeakMonitor.WIDGET_TSURL, "");
        }

        Log.d("myLogs", "Field View Activity: onCreate: Channel ID: " + channelID);
        Log.d("myLogs", "Field View Activity: onCreate: Field ID: " + fieldID);
        // Only whether a key was passed is logged, never the key itself.
        Log.d("myLogs", "Field View Activity: onCreate: API Key: " + ("".equals(readAPIKey) ? "" : "***"));
        Log.d("myLogs", "Field View Activity: onCreate: Field Name: " + fieldName);
        Log.d("myLogs", "Field View Activity: onCreate: TS URL: " + tsURL);
        // The read key may be empty; if the channel, field or base URL is empty, the activity logs
        // and finishes.
        if (!"".equals(channelID) && !"".equals(fieldID) && !"".equals(tsURL)) {

            // Установим имя поля в заголовоке активити
            ActionBar ab = getActionBar();
            if (ab != null)
                ab.setTitle(getResources().getString(R.string.field_chart) + ": " + fieldName);

            // Ссылки на кнопки
            bHour = findViewById(R.id.bHour);
            bDay = findViewById(R.id.bDay);
            bWeek = findViewById(R.id.bWeek);
            bMonth = findViewById(R.id.bMonth);
            bMax = findViewById(R.id.bMax);
            bOpts = findViewById(R.id.bOpts);

            // Обработчики нажатий на кнопки
            bHour.setOnClickListener(this);
            bDay.setOnClickListener(this);
            bWeek.setOnClickListener(this);
            bMonth.setOnClickListener(this);
            bMax.setOnClickListener(this);
            bOpts.setOnClickListener(this);

            loadChartOptions(co);
            Log.d("myLogs", "Field View Activity: onCreate: chartBy = " + co.chartBy);
            Log.d("myLogs", "Field View Activity: onCreate: resultCount = " + co.resultCount);
            Log.d("myLogs", "Field View Activity: onCreate: period = " + co.period);

            // Posted so that it runs after layout, because in onCreate the WebView's width and
            // height are still 0. Pixel sizes are divided by density to get dp; for example, 1080
            // px at density 3.0 gives a width of 360.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    String url;

                    // Получим плотность экрана
                    scale = getResources().getDisplayMetrics().density;
                    Log.d("myLogs", "Field View Activity Post W: " + width + "; H: " + height);

                    // Получим размеры вебвью в dp
                    width = (int)(webView.getWidth()/ scale);
                    height = (int)(webView.getHeight()/ scale);

                    Log.d("myLogs", "Field View Activity Density: " + scale);
                    Log.d("myLogs", "Field View Activity Post W: " + width + "; H: " + height);

                    url = getURL();
                    // hideKey masks the read key before the URL reaches the log.
                    Log.d("myLogs", "Field View Activity URL: " + GetTSData.hideKey(url));
                    // Загрузим в вебвью график для поля
                    webView.loadUrl(url);
                }
            });
        }
        else {
            Log.d("myLogs", "Field View Activity: onCreate: Invalid Intent Extras Data");
            finish();
        }

    }

    /**
     * Each range button sets its mode and reloads at once. The options button also switches to
     * CUSTOM_VIEW but waits to load until the options screen returns.
     */
    @Override
    public void onClick(View v) {
        // Определим режим отображения по нажатой кнопке
        switch (v.getId()) {
            case R.id.bHour:
                viewState = HOUR_VIEW;
                break;
            case R.id.bDay:
                viewState = DAY_VIEW;
                break;
            case R.id.bWeek:
                viewState = WEEK_VIEW;
                break;
            case R.id.bMonth:
                viewState = MONTH_VIEW;
                break;
            case R.id.bMax:
                viewState = CUSTOM_VIEW;
                break;
            case R.id.bOpts:
                Log.d("myLogs", "Field View Activity: onClick: bOpts");
                viewState = CUSTOM_VIEW;
                break;
        }

        changeButtonState();

        if (v.getId()==R.id.bOpts) {
            // Нажатие на кнопку "Опции"

            // Открываем доп активити в режиме ожидания результата
            Intent intent = new Intent(this, ChartOptionsActivity.class);
            // onActivityResult does not check this request code, so any RESULT_OK result rebuilds
            // the chart.
            startActivityForResult(intent, 1);
        }
        else {
            // Нажатие на другие кнопки
            String url = getURL();
            webView.loadUrl(url);
            Log.d("myLogs", "Field View Activity: onClick: URL: " + GetTSData.hideKey(url));
        }

    }

    /**
     * After re-reading the options it reloads with the current viewState, which onClick set to
     * CUSTOM_VIEW before opening the options screen. A cancel leaves the current page as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("myLogs", "Field View Activity: onActivityResult");
        // requestCode = 1 - это настройка опций
        if (resultCode == Activity.RESULT_OK) {
            Log.d("myLogs", "Field View Activity: onActivityResult: OK");
            loadChartOptions(co);
            Log.d("myLogs", "Field View Activity: onActivityResult: chartBy = " + co.chartBy);
            Log.d("myLogs", "Field View Activity: onActivityResult: resultCount = " + co.resultCount);
            Log.d("myLogs", "Field View Activity: onActivityResult: period = " + co.period);
            String url = getURL();
            webView.loadUrl(url);
            Log.d("myLogs", "Field View Activity: onActivityResult: URL: " + GetTSData.hideKey(url));

        } else {
            // Отмена
            Log.d("myLogs", "Field View Activity: onActivityResult: CANCELLED");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d("myLogs", "Field View Activity: onConfigurationChanged");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d("myLogs", "Field View Activity: onRestoreInstanceState");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("myLogs", "Field View Activity: onSaveInstanceState");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("myLogs", "Field View Activity: onStart()");
    }

    // Восстанавливаем сохраненный режим отображения
    @Override
    protected void onResume() {
        Log.d("myLogs", "Field View Activity: onResume()");

        // Runs before super.onResume; when nothing is saved the mode is DAY_VIEW. Only the
        // underline is refreshed here and no page is loaded, so loading still comes from the post
        // in onCreate or from a button press.
        viewState = sp.getInt(VIEW_STATE, DAY_VIEW);
        changeButtonState();
        Log.d("myLogs", "Field View Activity: onResume(): ViewState: " + viewState);

        super.onResume();
    }

    // Сохраняем текущий режим отображения
    @Override
    protected void onPause() {
        super.onPause();
        Log.d("myLogs", "Field View Activity: onPause()");

        // commit writes synchronously, so the mode is stored before onPause returns.
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt(VIEW_STATE, viewState);
        ed.commit();

        Log.d("myLogs", "Field View Activity: onPause(): ViewState: " + viewState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("myLogs", "Field View Activity: onStop()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("myLogs", "Field View Activity: onDestroy()");
    }

}
