package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches a Shoutcast server's 7.html, from the host and port of the stream's location. The reply
 * is "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song
 * title" inside a page; the title may itself hold commas.
 */
public class MetadataFetchTask extends LoadTask<String>
{
    /**
     * Error codes: -1 the server could not be reached or read, -2 the location is not a URL, -3 the
     * reply is not the seven fields.
     */
    public interface Listener
    {
        void onMetadata(StreamMetadata metadata);

        void onError(String message, int code);
    }

    public MetadataFetchTask(Listener listener)
    {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... params)
    {
        try
        {
            URL location = new URL(params[0]);
            URL url = new URL(location.getProtocol(), location.getHost(), location.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Shoutcast answers 7.html only to a browser; any other client gets the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            StringBuilder reply = new StringBuilder();
            try
            {
                Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                char[] buffer = new char[1024];
                for (int count; (count = reader.read(buffer)) > 0; )
                    reply.append(buffer, 0, count);
                reader.close();
            }
            finally
            {
                connection.disconnect();
            }

            String[] fields = reply.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
            try
            {
                if (fields.length == 7)
                    return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
            }
            catch (NumberFormatException e)
            {
                // Falls through to the error below.
            }
            errorCode = -3;
            errorMessage = "Unexpected reply from " + url;
        }
        catch (MalformedURLException e)
        {
            errorCode = -2;
            errorMessage = e.toString();
        }
        catch (IOException e)
        {
            errorCode = -1;
            errorMessage = e.toString();
        }
        return null;
    }
}
