/*
 * Retrofit interface with two GET calls: one returns a JSON array for an alias, the other a JSON
 * object for an id.
 */
package com.solsarix.execution;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface CustomHTTPService {

    @GET("events/gba")
    Call<JsonArray> sendEventsRequest(@Query("alias") String alias);

    @GET("ad-mob/app")
    Call<JsonObject> sendAdMobRequest(@Query("id") String id);

}
