/*
 * Refreshes one home-screen widget from a channel feed in three AsyncTask steps. onPreExecute
 * styles the RemoteViews from the widget settings, wires the tap intents, builds the feed URL and
 * starts a GetTSData download guarded by a timeout. doInBackground blocks on that download, cuts
 * the JSON out of the response and fills a TSData with the header, field labels, the newest
 * non-empty value of up to two fields and their times. onPostExecute writes TSData into the views,
 * raises alert icons and notifications when limits are crossed, and schedules the next refresh
 * through AlarmManager: at the configured interval on success, after 60 seconds on failure. The
 * views, settings copy, TSData, the update PendingIntent and the activated flags are instance
 * state carried from one step to the next.
 */
package ua.valmero.thingspeakmonitor;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs once per refresh. The String result of doInBackground is null on any failure and non-null
 * on success, and that is the only thing onPostExecute checks.
 */
public class UpdateTSData extends AsyncTask<String,Void,String> {

    /**
     * Layout of the widget being updated. Both onPreExecute and onPostExecute edit it, and each
     * pushes it to WidgetManager.
     */
    private RemoteViews views;
    private WidgetProperties wp;
    private int WidgetID;
    private AppWidgetManager WidgetManager;
    private Context context;
    /**
     * Display texts filled by doInBackground and read by onPostExecute and createAlert.
     */
    private TSData tsData;
    /**
     * Ends onPreExecute holding the refresh broadcast, which onPostExecute reuses to cancel and
     * set the next alarm. The locals of the same name there do not change it.
     */
    private PendingIntent pIntent;
    private Intent updateIntent;
    /**
     * The GetTSData download started in onPreExecute. doInBackground waits on it and the timeout
     * runnable cancels it.
     */
    private AsyncTask asyncTask;

    private String urlChannelPath = "channels/";
    /**
     * Asks for 50 entries, the same count the newest-value loop in doInBackground walks from index
     * 49.
     */
    private String urlFeedsSuffix = "/feeds.json?results=50&api_key=";
    private String urlTimezoneParam = "&timezone=";

    /**
     * Whether field 1 and field 2 got a value. Set in doInBackground and read in onPostExecute to
     * decide alerts and chart links.
     */
    boolean[] activated = {false,false};

    /**
     * Конструктор
     */
    public UpdateTSData(WidgetProperties wp, Context context, RemoteViews views, int WidgetID, AppWidgetManager WidgetManager)
    {
        // Works on its own WidgetProperties built from the argument rather than on the caller's
        // instance.
        this.wp = new WidgetProperties(wp);
        this.context = context;
        this.views = views;
        this.WidgetID = WidgetID;
        this.WidgetManager = WidgetManager;
        this.tsData = new TSData();
    }


    /**
     * До запуска загрузки
     */
    @Override
    protected void onPreExecute()
    {
        // color gets a palette entry picked by colorID 0..6, with black for any other id, and
        // transp becomes its alpha.
        int color, transp;
        //Включаем выбранные элементы

        //Определяем цвет
        switch (wp.colorID)
        {
            case 0:
                color = context.getResources().getColor(R.color.cBlack);
                break;
            case 1:
                color = context.getResources().getColor(R.color.cRed);
                break;
            case 2:
                color = context.getResources().getColor(R.color.cOrange);
                break;
            case 3:
                color = context.getResources().getColor(R.color.cGreen);
                break;
            case 4:
                color = context.getResources().getColor(R.color.cBlue);
                break;
            case 5:
                color = context.getResources().getColor(R.color.cCyan);
                break;
            case 6:
                color = context.getResources().getColor(R.color.cPurple);
                break;
            default:
                color = context.getResources().getColor(R.color.cBlack);
                break;
        }

        //Определяем прозрачность
        transp = wp.transp;

        //Применяем цвет и прозрачность
        // The palette color keeps its RGB and takes wp.transp as its alpha, which is expected in
        // 0..255. For example, 128 gives a half-transparent background.
        color = Color.argb(transp, Color.red(color), Color.green(color), Color.blue(color));
        // The same translucent color goes on all four background blocks, so the widget reads as
        // one panel.
        views.setInt(R.id.llHeader, "setBackgroundColor", color);
        views.setInt(R.id.llValue, "setBackgroundColor", color);
        views.setInt(R.id.llValue2, "setBackgroundColor", color);
        views.setInt(R.id.llDate, "setBackgroundColor", color);

        views.setTextViewTextSize(R.id.tvMain, TypedValue.COMPLEX_UNIT_SP,wp.fontSize);
        // The progress bar stays visible until onPostExecute hides it, after success or failure.
        views.setViewVisibility(R.id.pbRefreshData, View.VISIBLE);
        if(wp.alertTop)
            views.setViewVisibility(R.id.ivAlarmTop, View.VISIBLE);
        else
            views.setViewVisibility(R.id.ivAlarmTop, View.GONE);
        if(wp.alertBottom)
            views.setViewVisibility(R.id.ivAlarmBottom, View.VISIBLE);
        else
            views.setViewVisibility(R.id.ivAlarmBottom, View.GONE);
        // Second-field views are styled only when a second field is configured. A fieldID2 of 0
        // means none, and that block is hidden further down.
        if(wp.fieldID2 > 0)
        {
            views.setTextViewTextSize(R.id.tvMain2, TypedValue.COMPLEX_UNIT_SP,wp.fontSize);
            views.setViewVisibility(R.id.pbRefreshData2, View.VISIBLE);
            if(wp.alertTop2)
                views.setViewVisibility(R.id.ivAlarmTop2, View.VISIBLE);
            else
                views.setViewVisibility(R.id.ivAlarmTop2, View.GONE);
            if(wp.alertBottom2)
                views.setViewVisibility(R.id.ivAlarmBottom2, View.VISIBLE);
            else
                views.setViewVisibility(R.id.ivAlarmBottom2, View.GONE);
        }
        // With the icon shown, the left-aligned title is used; without it, the centered one. So
        // exactly one title view is visible.
        if(wp.iconVisibility)
        {
            views.setViewVisibility(R.id.imageView, View.VISIBLE);
            views.setViewVisibility(R.id.tvHeaderL, View.VISIBLE);
            views.setViewVisibility(R.id.tvHeaderC, View.GONE);
        }
        else
        {
            views.setViewVisibility(R.id.imageView, View.GONE);
            views.setViewVisibility(R.id.tvHeaderL, View.GONE);
            views.setViewVisibility(R.id.tvHeaderC, View.VISIBLE);
        }
        if(wp.fieldID2 == 0)
        {
            views.setViewVisibility(R.id.llValue2, View.GONE);
            views.setViewVisibility(R.id.llDateR, View.GONE);
        }
        else
        {
            views.setViewVisibility(R.id.llValue2, View.VISIBLE);
            views.setViewVisibility(R.id.llDateR, View.VISIBLE);
        }
        // Chart icons start hidden. onPostExecute shows them again only for a field that got real
        // data.
        views.setViewVisibility(R.id.ivChartL, View.GONE);
        views.setViewVisibility(R.id.ivChartR, View.GONE);
        // fieldOpts 3 means no field names; doInBackground also sets the names to empty strings in
        // that case.
        if(wp.fieldOpts == 3)
        {
            views.setViewVisibility(R.id.tvFieldName, View.GONE);
            views.setViewVisibility(R.id.tvFieldName2, View.GONE);
        }
        else
        {
            views.setViewVisibility(R.id.tvFieldName, View.VISIBLE);
            views.setViewVisibility(R.id.tvFieldName2, View.VISIBLE);
        }

        //показываем окно конфигурации при клике по заголовку
        Intent configIntent = new Intent(context, ThingSpeakMonitorConfigureActivity.class);
        // Tapping the header opens the configuration screen for this widget.
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WidgetID);

        // FLAG_IMMUTABLE is added from API 23. FLAG_CANCEL_CURRENT replaces any earlier
        // PendingIntent with the same request code (here the widget id), so each widget keeps its
        // own.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT;
        pIntent = PendingIntent.getActivity(context, WidgetID, configIntent, flag);
        views.setOnClickPendingIntent(R.id.llHeader, pIntent);
        views.setOnClickPendingIntent(R.id.imageView, pIntent);
        views.setOnClickPendingIntent(R.id.tvHeaderL, pIntent);
        views.setOnClickPendingIntent(R.id.tvHeaderC, pIntent);

        //Обновляем данные при клике по полям
        updateIntent = new Intent(context, ThingSpeakMonitor.class);
        // Tapping a value sends an update broadcast for just this widget. The same PendingIntent
        // later drives the refresh alarm.
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = { WidgetID };
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT;
        // Request code WidgetID is reused, but activity and broadcast PendingIntents are kept
        // apart by type, so the configuration intent is not replaced.
        pIntent = PendingIntent.getBroadcast(context, WidgetID, updateIntent, flag);

        Log.d("myLogs", "pIntent widgetID: " + WidgetID);

        views.setOnClickPendingIntent(R.id.llValue, pIntent);
        views.setOnClickPendingIntent(R.id.tvMain, pIntent);
        views.setOnClickPendingIntent(R.id.tvMain2, pIntent);
        views.setOnClickPendingIntent(R.id.tvFieldName, pIntent);
        views.setOnClickPendingIntent(R.id.tvFieldName2, pIntent);


        //Получаем ID текущего пояса, дабы получить метку времени именно для этого пояса ID, ибо
        //если не указать - будет парсить UTC в локальное время, что не есть корректно
        TimeZone timeZone = TimeZone.getDefault();
        String timezone = timeZone.getID();

        String url, tsServer = wp.tsServer;
        // Joins server and path with exactly one slash. A server ending in '/' is used as is;
        // otherwise one is added. This gives
        // server/channels/<channelID>/feeds.json?results=50&api_key=<key>&timezone=<zone id>.
        int ln = tsServer.length();
        if(tsServer.charAt(ln - 1) == '/')
            url = tsServer + urlChannelPath + wp.channelID + urlFeedsSuffix + wp.APIKey + urlTimezoneParam + timezone;
        else
            url = tsServer + "/" + urlChannelPath + wp.channelID + urlFeedsSuffix + wp.APIKey + urlTimezoneParam + timezone;

        //После полной обработки елементов лаяоута можно запускать загрузку данных
        asyncTask = new GetTSData(url).execute("GetTsData");

        //Таймер на отвал AsyncTask по таймауту
        Handler handler = new Handler();
        // After the delay, a download that is still running has its connection closed and is
        // cancelled. The waiting get() in doInBackground then throws, so this task ends as a
        // failure and the 60-second retry is set.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // A download that has finished or was already cancelled is left alone.
                if (asyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                    Log.d("myLogs", "Handler: Cancel AsyncTask");
                    try
                    {
                        //Обрываем соединение
                        if(((GetTSData)(asyncTask)).con != null)
                            ((GetTSData)(asyncTask)).con.disconnect();

                        //Отменяем AsyncTask
                        asyncTask.cancel(true);
                    }
                    catch (Exception ex)
                    {
                        Log.d("myLogs", "Handler: Exception");
                    }

                }
            }
        };
        // The delay is the DEFAULT_DOWNLOAD_ERROR_TIMEOUT resource in milliseconds. The Handler
        // posts on the looper of the thread running onPreExecute.
        handler.postDelayed(runnable, context.getResources().getInteger(R.integer.DEFAULT_DOWNLOAD_ERROR_TIMEOUT));

        // Обновляем информацию по виджету
        WidgetManager.updateAppWidget(WidgetID, views);
    }


    /**
     * Обработчик загрузки
     */
    @Override
    protected String doInBackground(String... params)
    {
        // Returns the first field's text on success and null on any failure, so onPostExecute can
        // tell the two apart.
        String jsonString = "";
        String response = "";

        Log.d("myLogs", "doInBackground - in");

        // Blocks this background thread until GetTSData finishes. A cancel by the timeout, or an
        // error there, lands in the catch and yields null.
        try
        {
            response = (String)(asyncTask.get()); //Ожидаем результат загрузки или ошибку вернула null
        }
        catch (Exception ex)
        {
            Log.d("myLogs", "doInBackground: Download failed: AsyncTask Exception" + ex.getMessage());
            return null;
        }


        Log.d("myLogs", "Response: " + response);

        // A null result from the download counts as a failure.
        if(response == null)
            return null;

        // A response of exactly "400" is shown as a bad request rather than treated as a failure.
        // Every text becomes "--" or "Bad request" and "--" is returned. onPostExecute then takes
        // the success path, shows no chart icon and, with activated still false, runs no alert
        // checks.
        if(response.equals("400"))
        {
            tsData.channelName = "--";
            tsData.fieldName = "Bad request";
            tsData.fieldName2 = "Bad request";
            tsData.fieldData = "--";
            tsData.fieldData2 = "--";
            tsData.updateDate = "--";
            tsData.updateDate2 = "--";

            return tsData.fieldData;
        }


        //Ищем и вырезаем из запроса начало JSON объекта и парсим его
        try
        {
            // Text before the channel object is dropped, and so is anything after the last closing
            // brace. If the marker is missing, indexOf gives -1, substring throws and the outer
            // catch returns null.
            int firstIndex = response.indexOf("{\"channel\":");
            jsonString = response.substring(firstIndex);
            firstIndex = jsonString.indexOf("{");
            int lastIndex = jsonString.lastIndexOf("}") + 1;
            jsonString = jsonString.substring(firstIndex, lastIndex);

            JSONObject root = new JSONObject(jsonString);

            // получаем JsonArray по тегу ThingSpeak
            JSONArray jsonArray = root.getJSONArray("feeds");


            //Заполняем структуру для показа на вьюхах
            switch (wp.channelOpts)
            {
                // channelOpts picks the header: 0 is the channel name from the feed, 1 the channel
                // id, 2 both as "id / name". Other values leave channelName as it was.
                case 0:
                    tsData.channelName = root.getJSONObject("channel").getString("name");
                    break;
                case 1:
                    tsData.channelName = wp.channelID;
                    break;
                case 2:
                    tsData.channelName = wp.channelID + " / " + root.getJSONObject("channel").getString("name");
                    break;
            }

            // Placeholders for when the channel has no name for the field. onPostExecute keeps the
            // chart icon hidden for this text.
            String chFName1 = "No Field";
            String chFName2 = "No Field";

            try {
                // A missing field name is logged and keeps the placeholder instead of failing the
                // whole parse.
                chFName1 = root.getJSONObject("channel").getString("field" + wp.fieldID);
            }
            catch (Exception ex)
            {
                Log.d("myLogs 1 ", ex.getMessage());
            }

            // Without a second field its name is "--", and tsData.fieldName2 is left untouched
            // below.
            if(wp.fieldID2 > 0) {
                try {
                    chFName2 = root.getJSONObject("channel").getString("field" + wp.fieldID2);
                }
                catch (Exception ex)
                {
                    Log.d("myLogs 2 ", ex.getMessage());
                }
            }
            else
                chFName2 = "--";

            switch (wp.fieldOpts) {
                // fieldOpts picks the label: 0 is the name, 1 the field number, 2 "number / name",
                // 3 empty. For example, option 2 with field 2 named Temp gives "2 / Temp".
                case 0:
                    tsData.fieldName = chFName1;
                    if (wp.fieldID2 > 0)
                        tsData.fieldName2 = chFName2;
                    break;
                case 1:
                    tsData.fieldName = wp.fieldID;
                    if (wp.fieldID2 > 0)
                        tsData.fieldName2 = wp.fieldID2 + "";
                    break;
                case 2:
                    tsData.fieldName = wp.fieldID + " / " + chFName1;
                    if (wp.fieldID2 > 0)
                        tsData.fieldName2 = wp.fieldID2 + " / " + chFName2;
                    break;
                case 3:
                    tsData.fieldName = "";
                    if (wp.fieldID2 > 0)
                        tsData.fieldName2 = "";
                    break;
            }

            // Values default to "--", so a field with no entry in the feed shows a dash, which
            // also keeps its chart icon hidden.
            tsData.fieldData = "--";
            tsData.fieldData2 = "--";
            String fData = "--";
            String fData2 = "--";

            //Массив для хранения индексов фидов с полученными данными 1 и 2
            int[] index = {0,0};

            //Activated reset
            activated[0] = false;
            // Both flags are cleared before the scan, so each field starts as not found.
            activated[1] = false;

            //Идем от последней записи к началу и берем самое свежее непустое значение каждого поля
            for (int i = 49; i >= 0; i--)
            {
                // Walks indices 49 down to 0, the same count as results=50 in the URL. Entries
                // past the end of a shorter feed throw and are treated as empty. Once a field is
                // activated, its newest value is kept and older entries are ignored.
                if(!activated[0])
                {
                    // A missing entry or key makes the lookup throw and become "null", the same
                    // text that marks an empty value. Only other text is taken. For example, with
                    // entries 49 and 48 empty and entry 47 holding 21.456, index[0] becomes 47 and
                    // the value is rounded per wp.round.
                    try
                    {
                        fData = jsonArray.getJSONObject(i).getString("field" + wp.fieldID);
                    }
                    catch (Exception ex)
                    {
                        Log.d("myLogs 3 ", ex.getMessage());
                        fData = "null";
                    }
                    if(!fData.equals("null")) {
                        tsData.fieldData = roundValue(fData, wp.round);
                        index[0] = i;
                        activated[0] = true;
                    }
                }
                // With no second field, fieldID2 is 0 and the lookup is for "field0".
                // onPostExecute uses the second result only together with fieldID2 > 0.
                if(!activated[1])
                {
                    try
                    {
                        fData2 = jsonArray.getJSONObject(i).getString("field" + wp.fieldID2);
                    }
                    catch (Exception ex)
                    {
                        Log.d("myLogs 4 ", ex.getMessage());
                        fData2 = "null";
                    }
                    if(!fData2.equals("null")) {
                        tsData.fieldData2 = roundValue(fData2, wp.round2);
                        index[1] = i;
                        activated[1] = true;
                    }
                }
            }

            Log.d("myLogs 7 Activated 0: ", "" + activated[0]);
            Log.d("myLogs 7 Activated 1: ", "" + activated[1]);

            // Each found field gets the created_at time of the entry its value came from, so the
            // two fields can show different times.
            String[] dt ={"--","--"};
            for(int dti = 0; dti < 2; dti++) {
                if (!activated[dti])
                    dt[dti] = "--";
                else {
                    try {
                        dt[dti] = jsonArray.getJSONObject(index[dti]).getString("created_at");
                        // The pattern reads a date, 'T', a time and a numeric offset. Text it
                        // cannot parse gives "--" for that field only.
                        Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(dt[dti]);
                        SimpleDateFormat fmtOut;
                        // Two fields share the width, so only the time is shown, such as 14:07. A
                        // single field also gets day and month in the default locale, such as 5
                        // March, 14:07.
                        if (wp.fieldID2 > 0)
                            fmtOut = new SimpleDateFormat("HH:mm");
                        else
                            fmtOut = new SimpleDateFormat("d MMMM, HH:mm");
                        dt[dti] = fmtOut.format(date);
                    } catch (Exception ex) {
                        Log.d("myLogs 5-" + dti + " ", ex.getMessage());
                        dt[dti] = "--";
                    }
                }
            }

            tsData.updateDate = dt[0];
            tsData.updateDate2 = dt[1];

        }
        catch (Exception ex)
        {
            // Any other parse failure, such as feeds not being an array, ends the task as a
            // failure.
            Log.e("myLogs", "Parse Error: " + ex.getMessage());
            Log.d("myLogs", "doInBackground - out - error");
            return null;
        }

        Log.d("myLogs", "doInBackground - out");
        return tsData.fieldData;
    }



    /**
     * Округление
     */
    private String roundValue(String value, String round)
    {
        /** Округляем полученное значение, добавляя нужное количество знаков после запятой **/
        int rnd;
        // round must be a whole number of decimals. A non-numeric round returns value unchanged.
        try {
            rnd = Integer.parseInt(round);
        }
        catch (Exception ex)
        {
            Log.d("myLogs","Round error: value: " + value + "; round: " + round + ". " + ex.getMessage());
            return value;
        }
        float val;
        try {
            // A value that is not a number, such as text from the feed, is also returned
            // unchanged.
            val = Float.parseFloat(value);
        }
        catch (Exception ex)
        {
            Log.d("myLogs","Round error: value: " + value + "; round: " + round + ". " + ex.getMessage());
            return value;
        }

        // For example, value "21.456" with round "1" gives "%.1f" and "21.5"; round "0" gives
        // "21". A negative round makes the pattern invalid, so format throws and the original
        // value is kept.
        String pattern = "%." + rnd + "f";
        Log.d("myLogs","Rounding pattern: " + pattern);
        try
        {
            // Locale.ENGLISH keeps '.' as the decimal separator, so onPostExecute can parse the
            // text back with Float.parseFloat for the alert checks.
            value = String.format(Locale.ENGLISH, pattern, val);
        }
        catch (Exception ex)
        {
            Log.d("myLogs","Round error: value: " + value + "; round: " + round + ". " + ex.getMessage());
        }
        return value;
    }

    /**
     * Обработчик UI после загрузки данных
     */
    @Override
    protected void onPostExecute(String jsonData)
    {
        Log.d("myLogs", "UpdateTSData: onPostExecute - in");
        // A cancelled task is handled the same way as a failed one.
        if(isCancelled())
            jsonData = null;

        if(jsonData != null) {

            // запускаем повторное обновление по интервалу
            try
            {
                Log.d("myLogs", "UpdateTSData: onPostExecute: SetAlarmManager for the next planned update");
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Cancelling first removes any alarm already set with the same update broadcast,
                // so only one refresh is pending per widget.
                alarmManager.cancel(pIntent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The next refresh comes after wp.timeout minutes; 15 gives 15*1000*60 =
                    // 900000 ms from now. API 23+ uses setExactAndAllowWhileIdle so it also fires
                    // while idle, API 19-22 uses setExact, and older versions use set.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + wp.timeout * 1000 * 60, pIntent);
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + wp.timeout * 1000 * 60, pIntent);
                }
                else
                {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + wp.timeout * 1000 * 60, pIntent);
                }
            }
            catch (Exception ex)
            {
                Log.d("myLogs", "doPostExecute: Cant start UpdateAlarm for the next planned update");
            }

            views.setTextViewText(R.id.tvHeaderL, tsData.channelName);
            views.setTextViewText(R.id.tvHeaderC, tsData.channelName);
            views.setTextViewText(R.id.tvFieldName, tsData.fieldName);
            views.setTextViewText(R.id.tvMain, tsData.fieldData);
            views.setTextViewText(R.id.tvDateL, tsData.updateDate);
            // The left chart icon hidden in onPreExecute comes back only for a real field name
            // that has a value.
            if(!tsData.fieldName.equals("No Field")
                    && !tsData.fieldName.equals("Bad request")
                    && !tsData.fieldData.equals("--"))
                views.setViewVisibility(R.id.ivChartL, View.VISIBLE);
            if(wp.fieldID2 > 0)
            {
                views.setTextViewText(R.id.tvFieldName2, tsData.fieldName2);
                views.setTextViewText(R.id.tvMain2, tsData.fieldData2);
                views.setTextColor(R.id.tvMain2, context.getResources().getColor(R.color.ts_white_transparent));
                views.setTextViewText(R.id.tvDateR, tsData.updateDate2);
                if(!tsData.fieldName2.equals("No Field")
                        && !tsData.fieldName2.equals("Bad request")
                        && !tsData.fieldData2.equals("--"))
                    views.setViewVisibility(R.id.ivChartR, View.VISIBLE);
            }

            // Value text is reset to the normal color on each refresh; the alert checks below may
            // turn it red.
            views.setTextColor(R.id.tvMain, context.getResources().getColor(R.color.ts_white_transparent));
            // Alerts and the chart link are set up only when field 1 got a value from the feed.
            if(activated[0]) {
                try {
                    // Non-numeric text fails here and skips both limits; the exception is only
                    // logged.
                    float value = Float.parseFloat(tsData.fieldData);
                    // Above the top limit (for example alertTopValue 30 and value 31.2), the icon
                    // turns on, a notification is raised and the value turns red. At or below the
                    // limit, the icon is the plain one.
                    if (wp.alertTop) {
                        if (value > wp.alertTopValue) {
                            views.setImageViewResource(R.id.ivAlarmTop, R.drawable.ts_alert_on);
                            createAlert(1);
                            views.setTextColor(R.id.tvMain, context.getResources().getColor(R.color.ts_red_transparent));
                        }
                        else
                            views.setImageViewResource(R.id.ivAlarmTop, R.drawable.ts_alert);
                    }

                    if (wp.alertBottom) {
                        // The bottom check is separate from the top one. Both use the same
                        // notification id for this field, so a second createAlert(1) replaces the
                        // first rather than adding another.
                        if (value < wp.alertBottomValue) {
                            views.setImageViewResource(R.id.ivAlarmBottom, R.drawable.ts_alert_on);
                            createAlert(1);
                            views.setTextColor(R.id.tvMain, context.getResources().getColor(R.color.ts_red_transparent));
                        }
                        else
                            views.setImageViewResource(R.id.ivAlarmBottom, R.drawable.ts_alert);
                    }
                }
                catch (Exception ex)
                {
                    Log.d("myLogs", "doPostExecute: Impossible to convert Field 1 value to float");
                }

                // Tapping the left date or chart icon opens FieldViewActivity for this field, with
                // the channel, key, name and server it needs.
                Intent intent = new Intent(context, FieldViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra(ThingSpeakMonitor.WIDGET_CHANNEL_ID, wp.channelID);
                intent.putExtra(ThingSpeakMonitor.WIDGET_FIELD_ID, wp.fieldID);
                intent.putExtra(ThingSpeakMonitor.WIDGET_READ_API_KEY, wp.APIKey);
                intent.putExtra(ThingSpeakMonitor.WIDGET_FIELD_NAME, tsData.fieldName);
                intent.putExtra(ThingSpeakMonitor.WIDGET_TSURL, wp.tsServer);

                int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT;
                // Request code WidgetID + fieldID*1000 keeps each widget and field apart; widget 7
                // with field 3 gives 3007.
                PendingIntent pIntent = PendingIntent.getActivity(context, WidgetID + Integer.parseInt(wp.fieldID)*1000, intent, flag);
                views.setOnClickPendingIntent(R.id.llDateL, pIntent);
                views.setOnClickPendingIntent(R.id.tvDateL, pIntent);
                views.setOnClickPendingIntent(R.id.ivChartL, pIntent);
            }

            // Field 2 repeats the field 1 logic with its own limits, icons and views. fieldID2 is
            // an int, so it is turned into text for the extra.
            if(wp.fieldID2 > 0 && activated[1]) {
                try {
                    float value = Float.parseFloat(tsData.fieldData2);
                    if (wp.alertTop2) {
                        if (value > wp.alertTopValue2) {
                            views.setImageViewResource(R.id.ivAlarmTop2, R.drawable.ts_alert_on);
                            createAlert(2);
                            views.setTextColor(R.id.tvMain2, context.getResources().getColor(R.color.ts_red_transparent));
                        }
                        else
                            views.setImageViewResource(R.id.ivAlarmTop2, R.drawable.ts_alert);
                    }
                    if (wp.alertBottom2) {
                        if (value < wp.alertBottomValue2) {
                            views.setImageViewResource(R.id.ivAlarmBottom2, R.drawable.ts_alert_on);
                            createAlert(2);
                            views.setTextColor(R.id.tvMain2, context.getResources().getColor(R.color.ts_red_transparent));
                        }
                        else
                            views.setImageViewResource(R.id.ivAlarmBottom2, R.drawable.ts_alert);
                    }
                }
                catch (Exception ex)
                {
                    Log.d("myLogs", "doPostExecute: Impossible to convert Field 2 value to float");
                }

                Intent intent = new Intent(context, FieldViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra(ThingSpeakMonitor.WIDGET_CHANNEL_ID, wp.channelID);
                intent.putExtra(ThingSpeakMonitor.WIDGET_FIELD_ID, Integer.toString(wp.fieldID2));
                intent.putExtra(ThingSpeakMonitor.WIDGET_READ_API_KEY, wp.APIKey);
                intent.putExtra(ThingSpeakMonitor.WIDGET_FIELD_NAME, tsData.fieldName2);
                intent.putExtra(ThingSpeakMonitor.WIDGET_TSURL, wp.tsServer);

                int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT;
                // Same request-code scheme as field 1, using fieldID2; widget 7 with field 5 gives
                // 5007.
                PendingIntent pIntent = PendingIntent.getActivity(context, WidgetID + wp.fieldID2*1000, intent, flag);
                views.setOnClickPendingIntent(R.id.llDateR, pIntent);
                views.setOnClickPendingIntent(R.id.tvDateR, pIntent);
                views.setOnClickPendingIntent(R.id.ivChartR, pIntent);
            }
        }
        else
        {
            //настраиваем UI на ошибку
            views.setTextColor(R.id.tvMain, context.getResources().getColor(R.color.ts_gray_transparent));
            // On failure the old texts stay on screen but are grayed out to mark them as stale.
            if(wp.fieldID2 > 0)
                views.setTextColor(R.id.tvMain2, context.getResources().getColor(R.color.ts_gray_transparent));

            //Устанавливаем Alarm Manager на попытку в следующий раз через некоторый интервал, но только на ошибку
            try
            {
                Log.d("myLogs", "UpdateTSData: onPostExecute: SetAlarmManager on 60 sec after update error");
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // A failure retries after a fixed 60 seconds, replacing any alarm set for the
                // normal interval.
                alarmManager.cancel(pIntent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (long) 1000 * 60, pIntent);
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (long) 1000 * 60, pIntent);
                }
                else
                {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (long) 1000 * 60, pIntent);
                }
            }
            catch (Exception ex)
            {
                Log.d("myLogs", "doPostExecute: Cant start UpdateAlarm on 60 sec after update error");
            }

        }


        // скрываем ProgressBar
        views.setViewVisibility(R.id.pbRefreshData, View.GONE);
        // Both branches end by hiding the progress bars and pushing the views, so the widget
        // leaves its loading state in either outcome.
        if(wp.fieldID2 > 0)
            views.setViewVisibility(R.id.pbRefreshData2, View.GONE);

        // Обновляем информацию по виджету
        WidgetManager.updateAppWidget(WidgetID, views);

        Log.d("myLogs", "UpdateTSData: onPostExecute - out");
    }


    /**
     * Создаем оповещение исходя из полученных данных
     */
    private void createAlert(int field)
    {
        String fieldName, fieldValue;
        // field 1 or 2 selects which name and value go into the notification text.
        if(field == 1)
        {
            fieldName = tsData.fieldName;
            fieldValue = tsData.fieldData;
        }
        else
        {
            fieldName = tsData.fieldName2;
            fieldValue = tsData.fieldData2;
        }

        // Title and text are the string resources followed by the field name and value.
        String title = context.getString(R.string.notif_title)+ fieldName;
        String msg = context.getString(R.string.notif_main_text)+ fieldValue;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification needs a channel. Creating one with an existing id does not
        // add a second, so calling this on every alert keeps a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("ThingSpeakMonitor_Notification_Channel", "ThingSpeak", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("ThingSpeak Channel");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(context.getResources().getColor(R.color.alert_lighter, context.getTheme()));
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent intent = new Intent(context, FieldViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(ThingSpeakMonitor.WIDGET_CHANNEL_ID, wp.channelID);
        intent.putExtra(ThingSpeakMonitor.WIDGET_READ_API_KEY, wp.APIKey);
        intent.putExtra(ThingSpeakMonitor.WIDGET_TSURL, wp.tsServer);

        // The tap intent carries the same extras as the widget's chart link for that field.
        if(field == 1) {
            intent.putExtra(ThingSpeakMonitor.WIDGET_FIELD_ID, wp.fieldID);
            intent.putExtra(ThingSpeakMonitor.WIDGET_FIELD_NAME, tsData.fieldName);
        }
        else{
            intent.putExtra(ThingSpeakMonitor.WIDGET_FIELD_ID, Integer.toString(wp.fieldID2));
            intent.putExtra(ThingSpeakMonitor.WIDGET_FIELD_NAME, tsData.fieldName2);
        }

        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The builder is bound to the channel id created above.
            builder = new Notification.Builder(context, "ThingSpeakMonitor_Notification_Channel");
        }
        else
        {
            builder = new Notification.Builder(context);
        }

        builder.setContentTitle(title);
        builder.setContentText(msg);
        builder.setSmallIcon(R.drawable.tsm_icon_white);
        builder.setAutoCancel(true);
        int updNotifyFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT;
        // Request code and notification id are both WidgetID + field*1100. Widget 7 gives 1107 for
        // field 1 and 2207 for field 2, so each widget and field has one notification, which a new
        // alert replaces.
        builder.setContentIntent(PendingIntent.getActivity(context, WidgetID + field*1100, intent, updNotifyFlag));
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        builder.setLights(context.getResources().getColor(R.color.alert_lighter), 500, 500);
        // Priority and defaults drive sound, vibration and lights before API 26; from 26 the
        // channel's settings apply instead.
        builder.setPriority(Notification.PRIORITY_HIGH);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Log.d("myLogs", "SDK Version: " + Build.VERSION.SDK_INT);
            builder.setColor(context.getResources().getColor(R.color.alert_lighter_bg));
        }

        Notification notification = builder.build();

        // && binds tighter than ||, so this reads as (field 1 and repeatNSound) or (field 2 and
        // repeatNSound2). FLAG_INSISTENT repeats the sound until the notification is cancelled or
        // the notification shade is opened.
        if(field == 1 && wp.repeatNSound || field == 2 && wp.repeatNSound2)
        {
            notification.flags |= Notification.FLAG_INSISTENT;
        }
        notificationManager.notify(WidgetID + field*1100, notification);
    }
}
