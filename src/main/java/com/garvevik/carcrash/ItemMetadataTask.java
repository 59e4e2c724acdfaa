/*
 * Opens the url with a MediaMetadataRetriever on a background thread and turns its tags into a
 * StreamInfo through readTags. Any runtime failure gives the shared empty StreamInfo, and the
 * retriever is always released.
 */
package com.garvevik.carcrash;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a sound by its url.
 */
public class ItemMetadataTask extends MetadataTask<String> {

    public ItemMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch(RuntimeException e) {
            return StreamInfo.empty();
        }
        finally {
            try {
                // release can throw too; it is caught so it cannot replace the StreamInfo already
                // returned.
                retriever.release();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
