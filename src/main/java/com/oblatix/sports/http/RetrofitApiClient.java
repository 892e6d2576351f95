/*
 * Builds a new Retrofit client on every getService call, and Gson turns the JSON replies into the
 * response classes.
 */
package com.oblatix.sports.http;

import com.oblatix.sports.noconfusion.response.BaseCameraUpgradeInfo;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/**
 * The app's server API. Its address is the system property firmware.server (a base URL ending in
 * "/"), read on every call; unset, the placeholder address below.
 */
public class RetrofitApiClient {

    public interface ApiService {
        /** Asks whether newer firmware exists for a CameraUpgradeInfoRequest's fields. */
        @GET("firmware/upgradeInfo")
        Call<BaseCameraUpgradeInfo> getCameraUpgradeInfo(@QueryMap Map<String, String> params);
    }

    public static ApiService getService() {
        // Retrofit's baseUrl throws IllegalArgumentException unless the URL ends in "/". The
        // property is read here, so a change takes effect on the next getService call.
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("firmware.server", "http://app.example/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(ApiService.class);
    }
}
