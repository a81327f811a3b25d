/*
 * Declares a GET of api/player/ under the base URL, read as text.
 */
package com.calvonex.livye.client;

import retrofit2.Call;
import retrofit2.http.GET;

public interface LivyeApi {
    @GET("api/player/")
    Call<String> checkServer();
}
