package com.garvevik.carcrash;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status line, the /7.html page whose body reads "current
 * listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class RemoteMetadataTask extends MetadataTask<String> {

    public RemoteMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        try {
            String html = fetch(new URL(new URL(urls[0]), "/7.html"));
            int start = html.toLowerCase().indexOf("<body>");
            int end = html.toLowerCase().indexOf("</body>");
            if(start == -1 || end < start)
                return StreamInfo.empty();
            // The song title is last and may hold commas itself
            String[] fields = html.substring(start + 6, end).split(",", 7);
            if(fields.length < 7)
                return StreamInfo.empty();
            StreamInfo info = new StreamInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.totalListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.description = fields[6].trim();
            return info;
        }
        catch(IOException | NumberFormatException e) {
            return StreamInfo.empty();
        }
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The server sends the stream itself instead of the page to clients it takes for players
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            in.close();
            return out.toString("UTF-8");
        }
        finally {
            connection.disconnect();
        }
    }
}
