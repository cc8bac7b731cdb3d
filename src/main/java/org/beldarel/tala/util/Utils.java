/*
 * Resolves storage paths for audio files and checks whether both a landmark's audio file and a
 * named ads file exist there. Every lookup goes through getFileReference, which checks storage
 * state again on each call, and landmark audio names come from createAudioFilename.
 */
package org.beldarel.tala.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import org.beldarel.tala.data.SharedPref;
import org.beldarel.tala.model.Landmark;

public class Utils {

    private static final String TAG = Utils.class.getCanonicalName();

    public static boolean isExternalStorageWritable() {

        String state = Environment.getExternalStorageState();

        // Only the read-write mounted state counts, so read-only media also falls back to internal
        // storage.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Prefers a Tala folder under the public Music directory, falling back to internal app storage
     * when external storage is not mounted writable or the folder cannot be created.
     */
    public static File getFileReference(Context context, String fileName) {

        Log.d(TAG, "getFileReference");

        File file;

        if (isExternalStorageWritable()) {
            Log.d(TAG, "external storage writable");

            File folder = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MUSIC), "Tala");

            if (!folder.exists()) {
                if (!folder.mkdirs()) {
                    Log.e(TAG, "folder not created");
                    // A failed mkdirs puts the file directly in the internal files directory, not
                    // in a Tala subfolder.
                    folder = context.getFilesDir();
                }
            }

            file = new File(folder, fileName);
        } else {
            Log.d(TAG, "external storage not writable");
            file = new File(context.getFilesDir(), fileName);
        }

        return file;
    }

    public static String createAudioFilename(Landmark landmark) {
        // For id 7, language "en" and file path "a.mp3" this yields "7_en_a.mp3".
        return landmark.getId() + "_" + landmark.getLanguage() + "_" + landmark.getFilePath();
    }

    public static boolean isAllAudioFileAvailable(Context context, Landmark landmark, String adsName) {
        // Short-circuits, so the ads file is not looked up when the landmark audio is missing.
        return getFileReference(context, createAudioFilename(landmark)).exists() &&
                getFileReference(context, adsName).exists();
    }

    public static String getLanguage() {
        return SharedPref.getInstance().getLanguage();
    }
}
