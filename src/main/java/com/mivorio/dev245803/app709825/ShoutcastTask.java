/*
 * Reads a media file's tags on a background thread. doInBackground hands the first
 * AssetFileDescriptor to a MediaMetadataRetriever, readTrackInfo copies title, artist, album,
 * genre, composer and year into a TrackInfo, and onPostExecute passes it to the MetadataListener.
 * A null descriptor or a RuntimeException while reading yields TrackInfo.empty() instead.
 * Cancelling clears the listener, so no result is delivered afterwards.
 */
package com.mivorio.dev245803.app709825;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class ShoutcastTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask {

  private MetadataListener listener;

  public ShoutcastTask(MetadataListener listener) {
    this.listener = listener;
  }

  private static TrackInfo parseMetadata(AssetFileDescriptor... values) {
    MediaMetadataRetriever trackMetadata = new MediaMetadataRetriever();
    // Only the first descriptor is read; an empty array throws here, before the try.
    AssetFileDescriptor current = values[0];
    if (current != null) {
      try {
        // Offset and length limit reading to the descriptor's own byte range within its file.
        trackMetadata.setDataSource(current.getFileDescriptor(), current.getStartOffset(), current.getLength());
        return readTrackInfo(trackMetadata);

      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (RuntimeException e) {
        e.printStackTrace();
      } finally {
        // Runs on every path, so the retriever is released even after the successful return.
        try {
          trackMetadata.release();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return TrackInfo.empty();
  }

  /** The tags of the file that trackMetadata was given; DownloadInfoTask reads them here too. */
  static TrackInfo readTrackInfo(MediaMetadataRetriever trackMetadata) {
        return new TrackInfo.Builder()
            .setTitle(trackMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
            .setArtist(trackMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
                ? trackMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                : trackMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
            .setAlbum(trackMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
            .setGenre(trackMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
            .setComposer(trackMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER))
            .setYear(trackMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
            .build();
  }

  @Override protected TrackInfo doInBackground(AssetFileDescriptor... params) {
    return parseMetadata(params);
  }

  @Override protected void onCancelled() {
    this.listener = null;
  }

  @Override protected void onPostExecute(TrackInfo trackInfo) {
    if (!isCancelled() && listener != null) {
      listener.onMetadataLoaded(trackInfo);
    }
  }
}
