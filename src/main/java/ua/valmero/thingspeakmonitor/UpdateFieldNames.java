/*
 * Fetches a channel's name and its field1 to field8 labels from a ThingSpeak server in the
 * background, then hands them to the configure activity. The constructor stores the server URL,
 * channel id, read key and target activity, and creates the TSNames holder. doInBackground builds
 * the feeds URL with results=0, sends a GET, parses the JSON and fills tsNames, returning the
 * channel name, or null on any failure. onPostExecute runs afterwards on the UI thread, reads the
 * same tsNames, blanks it when the fetch failed and passes it to updateChannelNames.
 */
package ua.valmero.thingspeakmonitor;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UpdateFieldNames extends AsyncTask<String, Void, String> {
    private String tsURL;
    private String channelID;
    private String apiKey;
    /**
     * The path pieces are joined as server + "channels/" + id + feedsQuery + key.
     */
    private String channelsPath = "channels/";
    private String feedsQuery = "/feeds.json?results=0&api_key=";
    private ThingSpeakMonitorConfigureActivity configureActivity;
    /**
     * Written by doInBackground and read by onPostExecute; no other state is shared between the
     * two.
     */
    private TSNames tsNames;

    public UpdateFieldNames(String tsurl, String channel_id, String read_api_key, ThingSpeakMonitorConfigureActivity activity) {
        tsURL = tsurl;
        channelID = channel_id;
        apiKey = read_api_key;
        configureActivity = activity;
        tsNames = new TSNames();
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
        Log.d("myLogs", "doInBackground - in");
        String urlBase;
        if (tsURL.charAt(tsURL.length() - 1) == '/')
            urlBase = tsURL + channelsPath + channelID + feedsQuery;
        else
            urlBase = tsURL + "/" + channelsPath + channelID + feedsQuery;
        String urlString = urlBase + apiKey;
        // the read API key is kept out of the log
        String logUrl = urlBase + "<api_key>";
        Log.d("myLogs", "URL: " + logUrl);
        try {
            URL obj = new URL(urlString);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            // A connect or read that passes 3000 ms throws, which the outer catch turns into a
            // null result.
            con.setConnectTimeout(3000); // timeout in ms
            con.setReadTimeout(3000);
            // optional default is GET
            con.setRequestMethod("GET");
            //add request header
            con.setRequestProperty("User-Agent", "Mozilla/5.0");

            int responseCode = con.getResponseCode();
            Log.d("myLogs", "Response code: " + responseCode);

            // Only HTTP 200 is parsed; any other code disconnects and yields null, so the activity
            // gets blank names.
            if (responseCode == 200) {
                Log.d("myLogs", "\nSending 'GET' request to URL : " + logUrl);
                Log.d("myLogs", "Get input stream: ");
                InputStream is = con.getInputStream();
                Log.d("myLogs", "Get input stream reader: ");
                InputStreamReader isr = new InputStreamReader(is);
                Log.d("myLogs", "Create buffer reader: ");
                BufferedReader in = new BufferedReader(isr);
                Log.d("myLogs", "Get response: ");
                String inputLine;
                StringBuffer response = new StringBuffer();

                Log.d("myLogs", "Reading answer");
                // The finally closes the reader and the connection even when a read throws midway.
                try {
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                } finally {
                    in.close();
                    con.disconnect();
                }
                String resp = response.toString();

                // Cut out the JSON object that starts at the "channel" entry
                Log.d("myLogs", "Response: " + resp);
                // Keeps the text from the "channel" entry to the last closing brace. For
                // {"channel":{"name":"Home"},"feeds":[]} the whole body stays. If the marker is
                // absent, indexOf gives -1, substring throws, and the outer catch returns null.
                int channelIndx = resp.indexOf("{\"channel\":");
                String jsonStr = resp.substring(channelIndx);
                int beginIndx  = jsonStr.indexOf("{");
                int endIndx = jsonStr.lastIndexOf("}") + 1;
                jsonStr = jsonStr.substring(beginIndx, endIndx);
                Log.d("myLogs", "Parsed Response: " + jsonStr);
                JSONObject obj2;

                // Reset first so a parse failure leaves an empty name; a missing channel name
                // aborts with null.
                tsNames.channelName = "";
                try {
                    obj2 = new JSONObject(jsonStr);
                    tsNames.channelName = obj2.getJSONObject("channel").getString("name");
                } catch (Exception e) {
                    Log.d("myLogs", "No channel name: " + e.getMessage());
                    return null;
                }
                Log.d("myLogs", "1");

                // Field numbers 1 to 8 map to indexes 0 to 7; a missing field is left as "" and
                // the loop goes on to the next.
                for (int i = 1; i <= 8; i++) {
                    tsNames.fieldNames[i-1] = "";
                    Log.d("myLogs", "2");
                    try {
                        Log.d("myLogs", "3");
                        tsNames.fieldNames[i-1] = obj2.getJSONObject("channel").getString("field" + i);
                        Log.d("myLogs", "Field" + i + ": " + tsNames.fieldNames[i-1]);
                    } catch (Exception e) {
                        Log.d("myLogs", "No Field" + i + ": " + e.getMessage());
                    }
                }
                Log.d("myLogs", "doInBackground - out");
                return tsNames.channelName;
            } else {
                con.disconnect();
                return null;
            }
        } catch (Exception e) {
            Log.e("myLogs", "Download failed: " + e.getMessage());
        }
        Log.d("myLogs", "doInBackground - out - error");
        return null;
    }

    // onPostExecute hands the channel and field names to the configure activity.
    @Override
    protected void onPostExecute(String result) {
        Log.d("myLogs", "doPostExecute - in");
        // On cancel or a null result all nine names are blanked, so the activity receives an empty
        // tsNames instead of partly filled data.
        if (isCancelled() || result == null) {
            tsNames.channelName = "";
            for (int i = 0; i <= 7; i++) {
                tsNames.fieldNames[i] = "";
            }
        }
        configureActivity.updateChannelNames(tsNames);
        Log.d("myLogs", "doPostExecute - out");
    }
}
