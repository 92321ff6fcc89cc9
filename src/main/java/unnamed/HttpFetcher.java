/*
 * Performs blocking HTTP GET requests with HttpURLConnection and returns the reply body as text.
 * Both entry points read the whole stream through readStream; fetchResponse also pairs the body
 * with the status code in an HttpResponse. Every failure is logged under one tag and becomes a
 * null result rather than an exception, so callers must check for null.
 */
package unnamed;

import android.util.Log;
import android.util.Pair;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class HttpFetcher {
    private static final String TAG = "aee";

    public static HttpResponse fetchResponse(String url, Pair headers){

        HttpURLConnection urlConnection;

        try {

            URL urlEndpoint = new URL(url);
            urlConnection = (HttpURLConnection) urlEndpoint.openConnection();
            urlConnection.setRequestMethod("GET");
            // getInputStream throws an IOException for error statuses such as 404, so those
            // replies end in the catch blocks and return null rather than an HttpResponse with
            // that code.
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

            String content = readStream(in);
            // Read after the body has been consumed; the status is already known to the connection
            // by then.
            int statusCode = urlConnection.getResponseCode();
            HttpResponse result = new HttpResponse(statusCode, content);

            in.close();
            return result;
        }
        catch (MalformedURLException e)
        {
            Log.e(TAG, "MalformedURLException: " + e.getMessage());
        }
        catch (ProtocolException e)
        {
            Log.e(TAG, "ProtocolException: " + e.getMessage());
        }
        catch (IOException e)
        {
            Log.e(TAG, "IOException: " + e.getMessage());
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception: " + e.getMessage());
        }

        return null;
    }

    public static String fetchBody(String url){

        HttpURLConnection urlConnection;
        // Stays null when any step below fails, which is what the caller receives.
        String content = null;
        try {

            URL urlEndpoint = new URL(url);
            urlConnection = (HttpURLConnection) urlEndpoint.openConnection();
            urlConnection.setRequestMethod("GET");
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

            content = readStream(in);
             in.close();
        }
        catch (MalformedURLException e)
        {
            Log.e(TAG, "MalformedURLException: " + e.getMessage());
        }
        catch (ProtocolException e)
        {
            Log.e(TAG, "ProtocolException: " + e.getMessage());
        }
        catch (IOException e)
        {
            Log.e(TAG, "IOException: " + e.getMessage());
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception: " + e.getMessage());
        }

        return content;
    }

    /**
     * Reads until the end of the stream using the platform default charset and appends '\n' after
     * every line, so "a\r\nb" comes back as "a\nb\n" and an empty body as "". On a read error the
     * stack trace is printed and the text read so far is returned. The stream is closed here
     * before returning.
     */
    private static String readStream(InputStream in) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder sbResult = new StringBuilder();
        try {
            String inputLine;
            while ((inputLine = reader.readLine()) != null) {
                sbResult.append(inputLine).append('\n');
                }
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
        finally {
            try {
                in.close();
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return sbResult.toString();

    }


}
