package org.beldarel.tala.network;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the API services with Retrofit and Gson against the base URL of the tala.api.url setting.
 */
public class ServiceGenerator {

    /**
     * Retrofit rejects a base URL that does not end in '/', and so any tala.api.url value must end
     * that way too.
     */
    private static final String DEFAULT_BASE_URL = "http://audio-guide.example/";

    /**
     * Read on each call, so a changed setting takes effect for the next request.
     */
    public static String getBaseUrl() {
        return System.getProperty("tala.api.url", DEFAULT_BASE_URL);
    }

    /**
     * A new Retrofit is built on each call, so every service uses the base URL current when it was
     * created.
     */
    public static <S> S createService(Class<S> serviceClass) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(serviceClass);
    }
}
