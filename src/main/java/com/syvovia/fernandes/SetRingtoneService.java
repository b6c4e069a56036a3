/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the
 * extras, and setSound chooses the folder and fills the media store row. openAudio supplies the
 * track's bytes, and copy writes them to the destination and closes both streams. Every request
 * ends in exactly one broadcast.
 */
package com.syvovia.fernandes;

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
import java.net.URLConnection;

/**
 * IntentService that makes a track the default ringtone, notification sound or alarm sound. The
 * track is copied into the shared folder for that sound type, registered with the media store and
 * set through RingtoneManager. The outcome is reported by a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Expects AUDIO_ITEM, AUDIO_FOLDER (the playlist folder that asset paths are relative to) and
     * RINGTONE_TYPE, one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra("com.syvovia.fernandes.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.syvovia.fernandes.SetRingtoneService.AUDIO_FOLDER");
        // The -1 default reaches setSound's default branch, so a missing type is reported as
        // ERROR.
        int type = intent.getIntExtra("com.syvovia.fernandes.SetRingtoneService.RINGTONE_TYPE", -1);

        // ERROR is the starting value, so a null item, a false from setSound or an IOException all
        // produce the ERROR broadcast.
        String action = "com.syvovia.fernandes.SetRingtoneService.ERROR";
        try {
            if (item != null && setSound(item, folder, type)) {
                action = "com.syvovia.fernandes.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Only receivers registered with LocalBroadcastManager in this process get the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Returns false for an unknown type or when the media store does not accept the file.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type is guessed from the file extension alone. It is null when the extension is
        // not recognised.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Only the flag that matches the chosen type is true, so the sound is offered only for its
        // own kind of sound.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // The track is opened first, so a track that cannot be read leaves no row behind.
        InputStream in = openAudio(item, folder);
        Uri soundUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: the media store places the file in the folder and the copy is
            // written through the new row's URI.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // Row insertion comes before the copy in this branch, because the output stream is
            // opened through the new row's URI.
            soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (soundUri == null) {
                // The already opened track stream is closed here, because copy, which normally
                // closes it, is never reached.
                in.close();
                return false;
            }
            copy(in, getContentResolver().openOutputStream(soundUri));
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The mkdirs result is not checked; when the folder cannot be made, the
            // FileOutputStream below throws and the outcome is ERROR.
            dir.mkdirs();
            File file = new File(dir, name);
            // An existing file with the same name in that folder is overwritten.
            copy(in, new FileOutputStream(file));

            String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            // A row left from an earlier copy of the same file is replaced.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // The delete matches on the absolute DATA path, so only the row for this exact file is
            // removed before the fresh insert.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            soundUri = getContentResolver().insert(contentUri, values);
            if (soundUri == null) {
                return false;
            }
        }
        // The new row's URI becomes the system default for this type only after the copy and the
        // insert have both succeeded.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }

    /**
     * An asset is opened under the playlist folder, as the screens open it for track info. Any
     * other track is read from the download cache when it is there, otherwise from its URI.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String assetPath = item.uri;
            // A null or empty folder leaves the asset path as it is. Otherwise folder "set1" and
            // uri "intro.mp3" give "set1/intro.mp3".
            if ((folder != null) && !"".equals(folder)) {
                assetPath = folder + "/" + assetPath;
            }
            return getAssets().open(assetPath);
        }
        String cachedPath = AudioService.getCachedPath(item);
        // getCachedPath returning null means the track is not cached, and the stream is then
        // opened over the network from item.uri.
        return (cachedPath != null) ? new FileInputStream(cachedPath) : new URL(item.uri).openStream();
    }

    /**
     * The nested finally blocks close out before in, and both are closed even when a read or write
     * throws.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
