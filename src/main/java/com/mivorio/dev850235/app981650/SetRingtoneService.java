/*
 * Runs one request at a time on the IntentService worker thread: it reads the item, folder and
 * sound type from extras, inserts a media store row flagged for that type, and streams the track's
 * bytes into it. Only after the copy finishes does it make the new URI the system default. Any
 * IOException, from the insert or the copy, ends in an ERROR broadcast naming the sound type; the
 * live-stream check runs before the media store is touched.
 */
package com.mivorio.dev850235.app981650;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound (RINGTONE_TYPE). The track (an
 * asset from AUDIO_FOLDER, a cached file or a remote file) is added to the media store and copied
 * into the shared folder of that sound type, then set as the default; RINGTONE_SET or ERROR (with
 * its message) is broadcast. A live stream is refused.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Both the extra keys and the broadcast actions begin with this prefix, so receivers filter on
     * PREFIX plus RINGTONE_SET or ERROR.
     */
    private static final String PREFIX = "com.mivorio.dev850235.app981650.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String audioFolder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra the request is treated as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        int typeName = R.string.ringtone;
        String directory = Environment.DIRECTORY_RINGTONES;
        // Example: TYPE_ALARM picks the alarm_sound label and the Alarms folder; a type other than
        // notification or alarm keeps the ringtone label and folder.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            typeName = R.string.notification_sound;
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            typeName = R.string.alarm_sound;
            directory = Environment.DIRECTORY_ALARMS;
        }
        if (item.trackType.isLiveStream()) {
            broadcast("ERROR", getString(R.string.unable_to_set_live_stream, getString(typeName)));
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For each of the three known types exactly one of these flags is true, and IS_MUSIC
            // is always false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // The file is named after the last segment of the track's URI path.
            String name = Uri.parse(item.uri).getLastPathSegment();
            File file = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media store places the file in the shared folder and hands
                // out its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                // Before Android 10 the file is written directly in the public folder, and its
                // path goes into the DATA column.
                File folder = Environment.getExternalStoragePublicDirectory(directory);
                folder.mkdirs();
                file = new File(folder, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            // A null row URI is turned into an IOException, so it takes the same error broadcast
            // as a failed copy.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException(name);
            }
            String cachedPath = AudioService.getCachedPath(item.uri);
            // The source is tried in order: bundled asset, then the locally cached file, then a
            // download from the URI.
            try (InputStream in = item.isAsset() ? getAssets().open(AudioService.getAssetPath(audioFolder, item))
                    : cachedPath != null ? new FileInputStream(cachedPath) : new URL(item.uri).openStream();
                 OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // This runs only after both streams have closed without error, so a failed copy never
            // becomes the default.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast("RINGTONE_SET", null);
        } catch (IOException e) {
            broadcast("ERROR", getString(R.string.unable_to_set_sound, getString(typeName)));
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app get it; the error
     * extra is present only for ERROR.
     */
    private void broadcast(String name, String errorMessage) {
        Intent intent = new Intent(PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (errorMessage != null) {
            intent.putExtra("com.mivorio.dev850235.app981650.extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
