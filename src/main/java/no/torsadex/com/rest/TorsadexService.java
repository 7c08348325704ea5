/*
 * Declares the web service's HTTP endpoints for Retrofit, which builds the implementation at run
 * time. Each method returns a Call that the caller executes or enqueues. The annotations decide
 * how each argument travels: as a path segment, a query string, a header value, a serialized body
 * or form fields. Some calls parse the response into a typed object; others return the raw
 * ResponseBody when only the status or bytes matter.
 */
package no.torsadex.com.rest;

import android.util.Pair;

import com.squareup.okhttp.ResponseBody;

import java.util.List;
import java.util.Map;

import no.torsadex.com.rest.request.DeviceStatus;
import no.torsadex.com.rest.request.PushNotificationToken;
import no.torsadex.com.rest.request.ServerLogMessage;
import no.torsadex.com.rest.request.TelemetryMessage;
import no.torsadex.com.rest.request.TelemetryPageView;
import no.torsadex.com.rest.response.ClientConfiguration;
import no.torsadex.com.rest.response.Device;
import no.torsadex.com.rest.response.FirmwareInfo;
import no.torsadex.com.rest.response.GuiSelection;
import no.torsadex.com.rest.response.ServerVersion;
import no.torsadex.com.rest.response.SipConfiguration;
import no.torsadex.com.rest.response.TrafficServerInfo;
import no.torsadex.data.Project;
import no.torsadex.data.ProjectController;
import no.torsadex.data.User;

import retrofit.Call;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Retrofit interface of the Torsadex web service. Paths are relative to the base URL
 * (<scheme>://<server>/api/v1/) and must not start with '/'.
 */
public interface TorsadexService {

    /**
     * The four-part result lets callers compare against a threshold such as 5.16 to choose between
     * putStatus and postStatus.
     */
    @GET("version")
    Call<ServerVersion> getServerVersion();

    /**
     * The Authorization header value is passed in whole, so the caller must build the complete
     * header text.
     */
    @POST("tokens")
    Call<Pair<String, String>> createToken(@Header("Authorization") String basicAuthorization, @Body DeviceStatus deviceStatus);

    /**
     * tokenId is placed into the path, and Retrofit URL-encodes path values by default.
     */
    @DELETE("tokens/{tokenId}")
    Call<ResponseBody> deleteToken(@Path("tokenId") String tokenId);

    /**
     * The whole list is sent as the body of one PUT.
     */
    @PUT("clients/self/pushnotificationtokens")
    Call<ResponseBody> putPushNotificationToken(@Body List<PushNotificationToken> tokens);

    @GET("projects")
    Call<List<Project>> getProjectList();

    @GET("projects/{projectId}")
    Call<Project> getProject(@Path("projectId") String projectId);

    @GET("users/self")
    Call<User> getUser();

    @GET("clients/self/sipaccount")
    Call<SipConfiguration> getSipAccount();

    /**
     * The id is sent as ?doorId=..., and Retrofit leaves out a query parameter whose value is
     * null.
     */
    @GET("devices")
    Call<List<Device>> getDoorInfo(@Query("doorId") String doorId);

    @GET("trafficservers")
    Call<List<TrafficServerInfo>> getTrafficServers();

    /**
     * Server version 5.16 and later.
     */
    @PUT("clients/self/status")
    Call<ResponseBody> putStatus(@Body DeviceStatus deviceStatus);

    /**
     * Servers older than 5.16.
     */
    @POST("clients/self/status")
    Call<ResponseBody> postStatus(@Body DeviceStatus deviceStatus);

    @GET("controllers/{controllerId}")
    Call<ProjectController> getControllerDetails(@Path("controllerId") String controllerId);

    /**
     * The body is the base64 encoded image.
     */
    @PUT("clients/self/screenshot")
    Call<ResponseBody> putScreenshot(@Body String base64Image);

    /**
     * The path must keep ending in "clients/self/log": the forbidden interceptor checks it.
     */
    @POST("clients/self/log")
    Call<ResponseBody> logServer(@Body ServerLogMessage message);

    @POST("clients/self/telemetry")
    Call<ResponseBody> postTelemetry(@Body TelemetryMessage message);

    @POST("clients/self/telemetry/pageview")
    Call<ResponseBody> postTelemetryPageView(@Body TelemetryPageView pageView);

    /**
     * The project id is the only input; this POST has no body.
     */
    @POST("projects/{projectId}/guis/rebuild")
    Call<ResponseBody> rebuildAllGuis(@Path("projectId") String projectId);

    /**
     * 204 = no selection.
     */
    @GET("clients/self/guiselection")
    Call<GuiSelection> getGuiSelection();

    /**
     * Not streamed: the callback writes the file on the main thread after the body is read.
     */
    @GET("projects/{projectId}/guis/{guiId}/files/{fileName}")
    Call<ResponseBody> getProjectFile(@Path("projectId") String projectId, @Path("fileName") String fileName, @Path("guiId") String guiId);

    /**
     * 204 = no update available.
     */
    @FormUrlEncoded
    @POST("software/latest")
    Call<FirmwareInfo> getLatestSoftwareVersion(@FieldMap Map<String, String> parameters);

    /**
     * Returns the raw image bytes as a ResponseBody, which the caller must close after reading.
     */
    @GET("contacts/{contactId}/image")
    Call<ResponseBody> getContactImage(@Path("contactId") String contactId);

    /**
     * The response is read as a plain string-to-string map rather than a typed object.
     */
    @GET("contacts/{contactId}")
    Call<Map<String, String>> getContactName(@Path("contactId") String contactId);

    @GET("clients/self/configuration")
    Call<ClientConfiguration> getClientConfiguration();

    /**
     * eventId becomes a path segment, so 7 gives clients/self/events/7; the DELETE below uses the
     * same path.
     */
    @POST("clients/self/events/{eventId}")
    Call<ResponseBody> raiseEvent(@Path("eventId") int eventId);

    /**
     * 404 = the event was not raised.
     */
    @DELETE("clients/self/events/{eventId}")
    Call<ResponseBody> deleteEvent(@Path("eventId") int eventId);

}
