/*
 * Retrofit endpoint declarations. The two POST calls send a TalaLocationRequest body and return
 * nearby landmarks or one Advertising. The two GET calls fetch audio files by name with
 * @Streaming, so the body is read as a stream and not buffered whole.
 */
package org.beldarel.tala.network;

import java.util.List;

import okhttp3.ResponseBody;

import org.beldarel.tala.model.Advertising;
import org.beldarel.tala.model.Landmark;
import org.beldarel.tala.model.TalaLocationRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

public interface APIService {
    @POST("api/v1/stream/nearby")
    Call<List<Landmark>> getNearby(@Body TalaLocationRequest request);

    @POST("api/v1/audio/adv")
    Call<Advertising> getAdvertising(@Body TalaLocationRequest request);

    /**
     * Retrofit fills {audio} from the argument and encodes it as a single path segment.
     */
    @Streaming
    @GET("assets/audio/{audio}")
    Call<ResponseBody> getAudio(@Path("audio") String audio);

    @Streaming
    @GET("assets/audio/adv/{audio}")
    Call<ResponseBody> getAdvertisingAudio(@Path("audio") String audio);
}
