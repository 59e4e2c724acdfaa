package com.garvevik.carcrash;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's info in the background and hands it to the callback on the main thread. A
 * cancelled task calls nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, StreamInfo> {

    public interface Callback {
        void onTrackInfoReady(StreamInfo info);
    }

    private final Callback callback;

    protected MetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        callback.onTrackInfoReady(info);
    }

    /**
     * The title, artist, album and year tags that have text go into the description, one a line.
     * The retriever gives the bitrate in bits per second, the info holds kbps like a stream's.
     */
    static StreamInfo readTags(MediaMetadataRetriever retriever) {
        StreamInfo info = new StreamInfo();
        info.status = 1;
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if(bitrate != null)
            info.bitrate = Integer.parseInt(bitrate) / 1000;
        int[] keys = {
                MediaMetadataRetriever.METADATA_KEY_TITLE,
                MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_YEAR };
        StringBuilder text = new StringBuilder();
        for(int key : keys) {
            String value = retriever.extractMetadata(key);
            if(value != null && value.length() > 0) {
                if(text.length() > 0)
                    text.append('\n');
                text.append(value);
            }
        }
        info.description = text.toString();
        return info;
    }
}
