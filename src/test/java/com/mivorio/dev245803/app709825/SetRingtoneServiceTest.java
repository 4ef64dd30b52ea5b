/*
 * Runs SetRingtoneService as an IntentService on one audio file and reads the action of the
 * broadcast it sends back. On success, the default ringtone URI must lead to a MediaStore row in
 * the Ringtones folder. That row keeps the file's name, is flagged as a ringtone, and holds a
 * byte-for-byte copy of the file. A missing file must give the error action and leave no default
 * ringtone.
 */
package com.mivorio.dev245803.app709825;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private String setAsRingtone(File audio) {
        // The item is of type LOCAL and carries the file's path; the service is asked for
        // TYPE_RINGTONE.
        AudioItem item = new AudioItem(audio.getPath(), "Episode One", "", "", "", "", 3, AudioItem.Type.LOCAL);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // handleIntent runs the service's work on the test thread, so its broadcast is recorded
        // before the next line reads it.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> replies = shadowOf(app).getBroadcastIntents();
        // The last recorded broadcast counts as the reply. With none sent, get(-1) throws.
        return replies.get(replies.size() - 1).getAction();
    }

    @Test
    public void setsTheDefaultRingtoneToTheItemsCopy() throws Exception {
        // The test only compares these bytes after a round trip through the content resolver.
        byte[] sound = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0, 1, 2, 3};
        File audio = new File(app.getFilesDir(), "episode1.mp3");
        Files.write(audio.toPath(), sound);

        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, setAsRingtone(audio));

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // Reading through the resolver shows that the ringtone URI resolves to stored content, not
        // just to a row.
        try (InputStream in = app.getContentResolver().openInputStream(ringtone)) {
            assertArrayEquals(sound, in.readAllBytes());
        }
        try (Cursor row = app.getContentResolver().query(ringtone, new String[]{
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // RELATIVE_PATH may end in a slash, so "Ringtones/" is trimmed to match
            // DIRECTORY_RINGTONES.
            assertEquals(Environment.DIRECTORY_RINGTONES, row.getString(0).replaceAll("/$", ""));
            assertEquals("episode1.mp3", row.getString(1));
            assertEquals(1, row.getInt(2));
        }
    }

    @Test
    public void aMissingFileGivesAnErrorAndLeavesTheRingtone() {
        assertEquals(SetRingtoneService.ACTION_ERROR, setAsRingtone(new File(app.getFilesDir(), "missing.mp3")));
        // A fresh application has no default ringtone, so null shows the service left it unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
