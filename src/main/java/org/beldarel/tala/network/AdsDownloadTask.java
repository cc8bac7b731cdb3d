/*
 * Runs two blocking Retrofit calls on the AsyncTask background thread, first for the advertising
 * metadata and then, only if no local copy exists yet, for the audio file. The file is written
 * chunk by chunk into app storage by writeResponseBodyToDisk. Every IOException, including error
 * answers turned into exceptions, ends with a null result.
 */
package org.beldarel.tala.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import org.beldarel.tala.model.Advertising;
import org.beldarel.tala.model.TalaLocationRequest;
import org.beldarel.tala.util.Utils;

import retrofit2.Response;

/**
 * Fetches the advertisement for a location, publishes its metadata, and returns the local audio
 * file, or null on I/O failure or an error answer.
 */
public class AdsDownloadTask extends AsyncTask<LatLng, Advertising, File> {

    private static final String TAG = AdsDownloadTask.class.getCanonicalName();
    /**
     * Used only to resolve where the local audio file lives.
     */
    private Context context;

    public AdsDownloadTask(Context context) {
        this.context = context;
    }

    @Override
    protected File doInBackground(LatLng... params) {
        APIService service = ServiceGenerator.createService(APIService.class);

        File audio = null;
        try {
            // Only the first LatLng is used; an empty argument list would throw
            // ArrayIndexOutOfBoundsException, which the IOException handler below does not catch.
            LatLng currentLatLng = params[0];
            Response<Advertising> adsResp = service.getAdvertising(new TalaLocationRequest(currentLatLng, Utils.getLanguage())).execute();
            Advertising ads = adsResp.body();
            // Retrofit gives a null body for a non-2xx answer; turning that into an IOException
            // sends it down the same null-result path as network errors.
            if (ads == null) {
                throw new IOException("Advertising answered " + adsResp.code());
            }
            // The metadata is published before the audio is fetched, so it goes out even when the
            // download later fails.
            publishProgress(ads);
            String adsName = ads.getFilePath();
            Log.d(TAG, "doInBackground with param = " + adsName);
            // The server's file path is used as the local file name, which lets a file downloaded
            // earlier be reused by the exists check.
            audio = Utils.getFileReference(context, adsName);
            if (audio.exists()) {
                Log.d(TAG, "ads file exist, return immediately");

            } else {
                Response<ResponseBody> response = service.getAdvertisingAudio(adsName).execute();
                if (!response.isSuccessful()) {
                    throw new IOException("Advertising audio answered " + response.code());
                }
                writeResponseBodyToDisk(audio, response.body());
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception during getAdvertisingAudio");
            e.printStackTrace();
            // Reset here because audio may already point at a file when the error happens after it
            // was resolved.
            audio = null;
        }
        return audio;
    }

    /**
     * Copies the body in 4096-byte chunks; streams are closed in finally, and on an error the
     * partial file is deleted, so the exists check never accepts it, and the error is rethrown.
     */
    private void writeResponseBodyToDisk(File audioFile, ResponseBody body) throws IOException {
        try {
            Log.d(TAG, "writeResponseBodyToDisk");
            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                byte[] fileReader = new byte[4096];

                // This can be -1 when the server sends no length; it is used only in the progress
                // log.
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(audioFile);

                while (true) {
                    // Reads up to 4096 bytes at a time and returns -1 at the end of the stream;
                    // for example, 10000 bytes arrive as reads of 4096, 4096 and 1808.
                    int read = inputStream.read(fileReader);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);

                    fileSizeDownloaded += read;

                    Log.d(TAG, "file download: " + fileSizeDownloaded + " of " + fileSize);
                }

                outputStream.flush();

            } catch (IOException e) {
                Log.e(TAG, "Error during downloading file = " + e);
                audioFile.delete();
                throw e;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Error during downloading file = " + e);
            throw e;
        }
    }


}
