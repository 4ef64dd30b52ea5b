/*
 * Handles each request on IntentService's worker thread. onHandleIntent opens the audio through
 * openAudio and hands the open stream to copyToSoundFolder, which writes the audio into the public
 * alarms, notifications or ringtones folder and registers it in the media store. It then makes the
 * returned uri the system default for that type. An IOException or RuntimeException at any step
 * still ends in the single reply broadcast, as ERROR. The input stream is closed by
 * onHandleIntent's try-with-resources, while copy closes only the output side.
 */
package com.mivorio.dev245803.app709825;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets an item's audio as the ringtone, notification or alarm sound: copies it into the public
 * folder for that sound type, registers the copy in the media store and makes it the default
 * sound of the type. Replies with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The extra keys and reply actions carry the full class name as a prefix, and a receiver for
     * the reply has to register these exact action strings.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev245803.app709825.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev245803.app709825.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev245803.app709825.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.mivorio.dev245803.app709825.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.mivorio.dev245803.app709825.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // The name only labels IntentService's worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the type extra, the request is handled as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The reply starts as ERROR and only becomes RINGTONE_SET once the media store gave a uri
        // and the default was set, so any exit through the catch reports ERROR.
        String action = ACTION_ERROR;
        try (InputStream in = openAudio(item, folder)) {
            Uri soundUri = copyToSoundFolder(in, item, type);
            if (soundUri != null) {
                // If the platform refuses this change with a RuntimeException such as
                // SecurityException, the catch below turns it into the ERROR reply.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
                action = ACTION_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            // The failure is only printed, so the caller learns of it from the ERROR action alone,
            // with no message.
            e.printStackTrace();
        }
        Intent reply = new Intent(action);
        // A receiver's filter has to list this category too, or the reply won't match it.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(reply);
    }

    /** An asset is read from the playlist's folder, a local item from its path, a remote one from its URL. */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder reads the asset from the root of assets. Otherwise, for
            // example, folder "ringtones" with uri "bell.mp3" opens "ringtones/bell.mp3".
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        // Anything that is not local is opened as a URL, so a uri without a scheme makes URL throw
        // MalformedURLException, an IOException that ends as ERROR.
        return item.isLocal() ? new FileInputStream(item.uri) : new URL(item.uri).openStream();
    }

    /** Gives the media store's uri of the copy, or null when the media store refused it. */
    private Uri copyToSoundFolder(InputStream in, AudioItem item, int type) throws IOException {
        // Alarm and notification map to their own folders, and every other type value falls back
        // to the ringtones folder.
        String soundFolder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        String name = new File(Uri.parse(item.uri).getPath()).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the name's extension, and when the extension is not known the
        // column is left unset.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // For the three known types exactly one of these flags is true, matching the type that
        // becomes the default.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store makes the file in the public folder, and the app writes it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, soundFolder);
            // Insert creates the media store row for the new file. A null uri means the store
            // refused it, and null goes back to the caller, which then replies ERROR.
            Uri soundUri = resolver.insert(collection, values);
            if (soundUri != null) {
                // Copy closes the output stream once the whole input is written.
                copy(in, resolver.openOutputStream(soundUri));
            }
            return soundUri;
        }
        // Before Android Q the app writes the file into the public folder itself, then registers
        // it through the DATA column.
        File directory = Environment.getExternalStoragePublicDirectory(soundFolder);
        // The copy is abandoned with an IOException only when the folder is still missing after
        // mkdirs fails.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        File file = new File(directory, name);
        // FileOutputStream truncates any file of the same name, so an earlier copy is overwritten.
        copy(in, new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // A copy set before is registered anew.
        resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        // A null result from this insert also leads to the ERROR reply.
        return resolver.insert(collection, values);
    }

    /**
     * Reads until end of stream in 8 KiB chunks; it closes the destination but leaves the source
     * open for the caller to close.
     */
    private static void copy(InputStream in, OutputStream destination) throws IOException {
        try (OutputStream out = destination) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        }
    }
}
