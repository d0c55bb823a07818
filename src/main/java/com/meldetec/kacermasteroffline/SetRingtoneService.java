/*
 * Handles each request on the IntentService worker: it reads the item, asset folder and type,
 * creates a MediaStore audio entry in the matching public folder, copies the bytes into it and
 * then makes that entry the default for the type. Every request ends in exactly one broadcast with
 * the default category.
 */
package com.meldetec.kacermasteroffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies an item (an asset from AUDIO_FOLDER, or its URL) through MediaStore into the public
 * Ringtones, Notifications or Alarms folder for RINGTONE_TYPE and makes it the default sound of
 * that type. Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    static final String PREFIX = "com.meldetec.kacermasteroffline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra is treated as a ring tone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // Only alarm and notification pick their own folders; any other type value lands in
            // Ringtones.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // A missing AUDIO_ITEM extra makes this line throw, which ends as an ERROR reply.
            String name = new File(item.getUri()).getName();
            // The media store creates the file in the public folder named by RELATIVE_PATH.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // The type is guessed from the file extension and is null when the extension is
            // unknown.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            // Exactly one of the three flags is true when the type is ring tone, notification or
            // alarm.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // Asset paths are prefixed with the folder unless it is null or empty, so folder
            // Audio161979 and URI trilling_song_3.wav open Audio161979/trilling_song_3.wav; both
            // streams close before the default is changed.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder == null || folder.length() == 0 ? item.getUri() : folder + "/" + item.getUri())
                    : new URL(item.getUri()).openStream();
                 OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read reports the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
            // Runs only after the copy finished, so a failed copy leaves the current default
            // untouched.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // Replacing the reply keeps to one broadcast per request, carrying the exception's
            // text.
            reply = new Intent(PREFIX + "ERROR").putExtra("com.meldetec.kacermasteroffline.extra.ERROR_MESSAGE", e.toString());
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(reply);
    }
}
