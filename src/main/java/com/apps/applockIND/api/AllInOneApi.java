/*
 * Retrofit call that GETs the all-in-one payload as an unparsed body, sending a Cache-Control
 * max-age header.
 */
package com.apps.applockIND.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;

public interface AllInOneApi {

    @Headers({"Cache-Control: max-age=640000"})
    @GET("android_apps/applock_allinone_api/applock_allinone.php")
    Call<ResponseBody> fetchAllInOne();

}
