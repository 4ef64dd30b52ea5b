/*
 * Flattens the AUDIO_CACHE map with its own writeToParcel and stores the Parcel's raw bytes in the
 * private file named by FILENAME. AudioCacheLoader reads these bytes back into a map. The reply
 * carries only FILENAME, not the map.
 */
package com.mivorio.dev245803.app709825;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap that it is given to the app's private file FILENAME, and answers with
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev245803.app709825.extra.AUDIO_CACHE");
        Intent reply = new Intent("com.mivorio.dev245803.app709825.AudioCacheSaver.broadcast.SAVED");
        Parcel parcel = Parcel.obtain();
        // MODE_PRIVATE without append replaces the file's earlier contents on each save.
        try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            cache.writeToParcel(parcel, 0);
            // The field order written by AudioCacheMap.writeToParcel is the file's layout, which
            // CREATOR must read back in the same order.
            out.write(parcel.marshall());
        } catch (IOException e) {
            e.printStackTrace();
            reply.setAction("com.mivorio.dev245803.app709825.AudioCacheSaver.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev245803.app709825.extra.FILENAME", fileName);
        sendBroadcast(reply);
    }
}
