/*
 * Turns the private file named by the FILENAME extra back into an AudioCacheMap and broadcasts it.
 * The file's bytes go into a Parcel, and AudioCacheMap.CREATOR rebuilds the map from that Parcel.
 * The reply always carries FILENAME and AUDIO_CACHE extras, so a receiver can tell which file it
 * came from.
 */
package com.mivorio.dev245803.app709825;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the app's private file FILENAME, and
 * answers with LOADED and the map, or ERROR. A file that is not there yet gives an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILENAME");
        Intent reply = new Intent("com.mivorio.dev245803.app709825.AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap cache = new AudioCacheMap();
        File file = getFileStreamPath(fileName);
        if (file.exists()) {
            Parcel parcel = Parcel.obtain();
            try (DataInputStream in = new DataInputStream(openFileInput(fileName))) {
                // The whole file is read at once into an array sized from its length.
                byte[] data = new byte[(int) file.length()];
                in.readFully(data);
                parcel.unmarshall(data, 0, data.length);
                // unmarshall leaves the read position at the end, so it must be reset before
                // CREATOR reads.
                parcel.setDataPosition(0);
                cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                // The map is only replaced after a successful read, so an ERROR reply still
                // carries an empty map.
                reply.setAction("com.mivorio.dev245803.app709825.AudioCacheLoader.broadcast.ERROR");
            } finally {
                // Runs on every path, so the pooled Parcel is returned even after a failure.
                parcel.recycle();
            }
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev245803.app709825.extra.FILENAME", fileName);
        reply.putExtra("com.mivorio.dev245803.app709825.extra.AUDIO_CACHE", cache);
        sendBroadcast(reply);
    }
}
