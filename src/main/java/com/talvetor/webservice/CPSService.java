/*
 * Declares one Retrofit call, a multipart POST to localize/{cameraLabel} carrying the camera
 * image, uuid, map id, capture time and intrinsics, whose answer comes back as raw JSON.
 */
package com.talvetor.webservice;

import com.google.gson.JsonElement;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

/** The CPS localization server's API. */
public interface CPSService {

    @Multipart
    @POST("localize/{cameraLabel}")
    Call<JsonElement> uploadDetailsForCPS(
            @Path("cameraLabel") String cameraLabel,
            @Part MultipartBody.Part image,
            @Part MultipartBody.Part uuid,
            @Part MultipartBody.Part mapId,
            @Part MultipartBody.Part capturedAt,
            @Part MultipartBody.Part intrinsics);
}
