/*
 * Builds two OkHttp interceptors for the web service client. The general interceptor reads the
 * token and secret from Global's web service object on every call and adds an Authorization header
 * when both are set. When the webservice debug scope is on, it also logs the request and response
 * bodies. The forbidden interceptor reports every 403 response to the server log. Because a
 * response body can be read only once, both rebuild the response with a copy of whatever body they
 * read.
 */
package no.torsadex.com;

import android.text.TextUtils;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import no.torsadex.Debugger;
import no.torsadex.Global;

import okio.Buffer;

/**
 * OkHttp interceptors for the Torsadex web service.
 */
public class Interceptors {
    static Interceptor getHttpForbiddenInterceptor() {
        return new Interceptor() {
            @Override
            public final Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                Response response = chain.proceed(request);

                // Calls to the log endpoint are skipped, so a 403 from logServer's own request
                // does not call logServer again.
                if (!request.httpUrl().toString().endsWith("clients/self/log")) {
                    if (response.code() == 403) {
                        String responseBodyString = "";
                        try {
                            // If the body cannot be read, the log text and the rebuilt body are
                            // both empty.
                            responseBodyString = response.body().string();
                        } catch (IOException e) {
                            // ignored
                        }

                        Global.getWebServiceCom().logServer(TorsadexWebServiceCom.ServerLogLevel.Error, "Forbidden", "Tried to reach following url: " + response.toString() + " \n" + responseBodyString);
                        // string() closed the body: hand on a copy of what it read
                        response = response.newBuilder().body(ResponseBody.create(response.body().contentType(), responseBodyString)).build();
                    }
                }
                return response;
            }
        };
    }

    static Interceptor getGeneralTorsadexInterceptor() {
        return new Interceptor() {
            @Override
            public final Response intercept(Chain chain) throws IOException {
                // These are read fresh for every request, so a token set after the client was
                // built applies to the next call.
                String currentToken = Global.getWebServiceCom().getCurrentToken();
                String currentSecret = Global.getWebServiceCom().getCurrentSecret();
                Request request = chain.request();

                //If a token and secret are set, add the authorization header to the call:
                if (!TextUtils.isEmpty(currentToken) && !TextUtils.isEmpty(currentSecret)) {
                    String tokenHeader = Global.getWebServiceCom().getTokenHeader();
                    request = request.newBuilder()
                            .header("Authorization", tokenHeader)
                            .build();
                }

                Response response = chain.proceed(request);

                if (Debugger.scopeEnabled("webservice")) {
                    String requestMsg = null;
                    String responseMsg = null;
                    RequestBody body = request.body();
                    if (body != null) {
                        Request newRequest = request.newBuilder()
                                .build();

                        Buffer sink = new Buffer();
                        // The request body is written into an in-memory buffer and read as UTF-8,
                        // only to build the log line.
                        newRequest.body().writeTo(sink);
                        requestMsg = sink.readUtf8();
                    }

                    if (response.body() != null) {
                        ResponseBody rspBody = response.body();
                        MediaType contentType = rspBody.contentType();
                        if (contentType != null &&
                                ("text".equals(contentType.type()) ||
                                        "json".equals(contentType.subtype()))) {
                            // string() reads and closes the body, which is why the response is
                            // rebuilt just below.
                            responseMsg = rspBody.string();

                            // Reset the body with the same data so we do not wipe it
                            response = response.newBuilder()
                                    .body(ResponseBody.create(contentType, responseMsg.getBytes()))
                                    .build();
                        } else {
                            // contentLength is -1 when the length is not known in advance.
                            responseMsg = "Binary (" + rspBody.contentLength() + " bytes)";

                            // Reset the body with the same data so we do not wipe it
                            response = response.newBuilder()
                                    .body(ResponseBody.create(contentType, rspBody.bytes()))
                                    .build();
                        }
                    }

                    // Logging happens after proceed, so a call that throws is never logged here.
                    Debugger.d("webservice", request.method() + " " + request.urlString());
                    Debugger.d("webservice", "Request " + requestMsg +
                            ", response " + responseMsg);
                }
                return response;
            }
        };
    }
}
