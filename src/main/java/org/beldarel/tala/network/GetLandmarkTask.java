/*
 * Fetches the landmarks near the first request's coordinates with a blocking Retrofit call on the
 * background thread. It returns the server's list, or an empty list if anything fails, so the
 * caller never receives null.
 */
package org.beldarel.tala.network;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.beldarel.tala.model.Landmark;
import org.beldarel.tala.model.TalaLocationRequest;
import org.beldarel.tala.util.Utils;

import retrofit2.Response;

public class GetLandmarkTask extends AsyncTask<TalaLocationRequest, Void, List<Landmark>> {

    private static final String TAG = GetLandmarkTask.class.getName();

    @Override
    protected List<Landmark> doInBackground(TalaLocationRequest... params) {
        TalaLocationRequest param = params[0];
        List<Landmark> listOfStream = new ArrayList<>();
        APIService service = ServiceGenerator.createService(APIService.class);
        try {
            // The request is rebuilt from its coordinates so that it carries the language setting
            // read at the time the task runs.
            Response<List<Landmark>> resp = service.getNearby(new TalaLocationRequest(param.getLatitude(), param.getLongitude(), Utils.getLanguage())).execute();
            // A non-2xx answer has a null body, so addAll throws NullPointerException; the catch
            // below handles it and the result is an empty list.
            listOfStream.addAll(resp.body());
        } catch (Exception e) {
            Log.e(TAG, "Error making request");
            e.printStackTrace();
            listOfStream = new ArrayList<>();
        }

        return listOfStream;
    }
}
