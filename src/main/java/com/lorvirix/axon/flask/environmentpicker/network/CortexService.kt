package com.lorvirix.axon.flask.environmentpicker.network

import com.lorvirix.axon.flask.models.Account
import com.lorvirix.axon.flask.models.Study
import com.lorvirix.axon.model.group.TaskAssignment
import com.lorvirix.axon.model.study.SignedConsentInfo
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Url

/** The backend's endpoints that the app and the SDK call. */
@JvmSuppressWildcards
interface CortexService {
    @GET("study")
    fun study(): Call<Study>

    @POST("study/leave")
    fun leaveStudy(): Call<Unit>

    @GET("accounts/me")
    fun currentUser(): Call<Account>

    @GET("accounts/public")
    fun publicUser(): Call<Account>

    @POST("accounts/logout")
    fun logout(): Call<Unit>

    @PUT("accounts/me/locale")
    fun setLocale(@Body body: Map<String, String>): Call<Unit>

    @PUT("accounts/me/fcm")
    fun setFcmRegid(@Body body: Map<String, String>): Call<Unit>

    @GET("tasks")
    fun tasks(): Call<TaskAssignment>

    @POST("tasks/{id}/responses")
    fun sendResponse(@Path("id") taskId: String, @Body body: Map<String, Any?>): Call<Unit>

    @GET("tasks/{id}/consent")
    fun consentDocument(@Path("id") taskId: String): Call<SignedConsentInfo>

    @GET
    fun download(@Url url: String): Call<ResponseBody>
}
