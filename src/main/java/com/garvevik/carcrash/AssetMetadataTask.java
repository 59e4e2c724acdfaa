/*
 * Reads the tags of an asset sound on a background thread, giving the asset's offset and length so
 * only its slice of the file is read. A failing read yields StreamInfo.empty(), and the finally
 * block releases the retriever and closes the descriptor.
 */
package com.garvevik.carcrash;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a sound in the assets. The task closes the descriptor it is given.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length matter because an asset descriptor can point into a larger packed
            // file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        }
        catch(RuntimeException e) {
            return StreamInfo.empty();
        }
        finally {
            try {
                retriever.release();
                file.close();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
