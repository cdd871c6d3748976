/*
 * Probes a bundled asset by opening it with MediaMetadataRetriever. An unreadable file makes
 * setDataSource throw, so fetch fails instead of returning the empty metadata.
 */
package com.dj.music.micmic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Checks that a bundled track can be read as media. A file carries no stream metadata, so success
 * gives StreamMetadata.empty().
 */
public class LocalTrackInfoTask extends AudioDownloadTask<AssetFileDescriptor> {
    LocalTrackInfoTask(Callback<StreamMetadata> callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata fetch(AssetFileDescriptor asset) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are passed because the descriptor may cover a larger file that
            // holds more than this asset.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return StreamMetadata.empty();
        }
        finally {
            // The retriever and the asset are both closed on success and on failure, so fetch owns
            // the asset it is given.
            retriever.release();
            asset.close();
        }
    }
}
