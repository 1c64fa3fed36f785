/*
 * Fetches one URL with an HTTP GET on an AsyncTask background thread and returns the response body
 * as a single string. The address comes from the constructor, and the execute arguments are
 * ignored. doInBackground maps HTTP 400 to the string "400", and any other non-200 status, a
 * cancellation or an exception to null, disconnecting the connection on each of these paths.
 * hideKey masks the read key so URLs can be logged.
 */
package ua.valmero.thingspeakmonitor;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

////////////////////////////////////////////////////////////////////////////////////////////////////
// Асинхронная загрузка данных из ThingSpeak с использованием REST API                            //
//                                                                                                //
////////////////////////////////////////////////////////////////////////////////////////////////////
public class GetTSData extends AsyncTask<String, Void, String>  {

    private String url;
    // ОБъект для http поключения и чтения данных из него
    public HttpURLConnection con;

    public GetTSData(String newUrl) {
        this.url = newUrl;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    // Возвращает тело ответа, "400" при ответе 400 или null при ошибке
    @Override
    protected String doInBackground(String... sRequest) {
        Log.d("myLogs", "GetTSData: doInBackground - in");
        con = null;
        try {
            // The local url shadows the field, which is why this.url is read here.
            URL url = new URL(this.url);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode sends the request. A 400 comes back as the string "400", so callers
            // can tell a rejected request apart from other failures, which return null.
            int responseCode = con.getResponseCode();
            Log.d("myLogs", "GetTSData: Response code: "+responseCode);

            if (responseCode == 400) {
                if (con != null) {
                    con.disconnect();
                }
                return "400";
            }
            else if (responseCode != 200) {
                if (con != null) {
                    con.disconnect();
                }
                return null;
            }

            Log.d("myLogs", "\nGetTSData: Sending 'GET' request to URL : " + hideKey(this.url));

            Log.d("myLogs", "GetTSData: Get input stream: ");
            InputStream inputStream = con.getInputStream();
            Log.d("myLogs", "GetTSData: Get input stream reader: ");
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            Log.d("myLogs", "GetTSData: Create buffer reader: ");
            BufferedReader in = new BufferedReader(inputStreamReader);
            Log.d("myLogs", "GetTSData: Get response: ");

            StringBuffer response = new StringBuffer();

            // Проверим на отмену запроса
            if (isCancelled() == true) {
                Log.d("myLogs", "GetTSData: isCancelled");
                if (con != null) {
                    con.disconnect();
                }
                return null;
            }

            String line;
            Log.d("myLogs", "GetTSData: Reading answer");
            // readLine strips line breaks and append adds none, so a multi-line body comes back
            // joined into one line.
            while ((line = in.readLine()) != null) {
                response.append(line);
            }

            in.close();

            String sResponse = response.toString();

            con.disconnect();

            return sResponse;
        }
        catch (Exception ex) {
            Log.d("myLogs", "GetTSData: Exception: "+ex.toString());
            if (con != null) {
                con.disconnect();
            }
            return null;
        }
        finally {
            Log.d("myLogs", "GetTSData: doInBackground - finally out");
        }
    }

    // The read key is logged as *** and an empty one stays empty, so the log shows only whether
    // a key was sent.
    static String hideKey(String url) {
        // Example: "...?api_key=ABC&days=1" becomes "...?api_key=***&days=1", because the match
        // stops at the next &.
        return url.replaceAll("api_key=[^&]+", "api_key=***");
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Log.d("myLogs", "GetTSData: onPostExecute");
    }

    @Override
    protected void onCancelled(String result) {
        super.onCancelled(result);
        Log.d("myLogs", "GetTSData: onCancelled");
    }
}
