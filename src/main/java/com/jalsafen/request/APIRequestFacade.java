/*
 * Builds Retrofit instances that share one OkHttp client, and that client runs every call through
 * this interceptor, which signs each request before sending it. intercept first swaps the access
 * token placeholder in the URL path for the real token. For GET it then adds a timestamp and the
 * token to the query, and for POST, PUT and DELETE it adds them to the body. Last, it sets
 * Authorization, Device-Info and User-Agent headers derived from the final query or body text. The
 * shared client and a weak application context reference live on INSTANCE, so
 * setApplicationContext must run before requests are sent or authentication is not added. Requests
 * and responses are logged when the log level reaches INFO.
 */
package com.jalsafen.request;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.jalsafen.request.auth.AuthorizationHelper;
import com.jalsafen.request.util.DeviceInfoUtil;
import com.jalsafen.util.PerkLogger;
import com.jalsafen.util.reference.PerkWeakReference;

import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import proguard.annotation.Keep;
import proguard.annotation.KeepName;
import proguard.annotation.KeepPublicClassMemberNames;
import proguard.annotation.KeepPublicClassMembers;

import retrofit2.Retrofit;

/**
 * This class is responsible for validating the request and adding authentication details required
 * by the API server.
 */
@Keep
@KeepName
@KeepPublicClassMemberNames
@KeepPublicClassMembers
public class APIRequestFacade implements Interceptor {

    /**
     * The shared client and the context reference are fields of this one instance, so every
     * Retrofit instance built through it uses the same client and the same context.
     */
    public static final APIRequestFacade INSTANCE = new APIRequestFacade();

    private static final String LOG_TAG = APIRequestFacade.class.getSimpleName();

    private static final MediaType FORM_CONTENT_TYPE = MediaType.parse("application/x-www-form-urlencoded");
    private static final MediaType JSON_CONTENT_TYPE = MediaType.parse("application/json");

    /**
     * Built lazily on the first create call and reused after that, so later base URLs go through
     * the same client and interceptor.
     */
    private OkHttpClient httpClient = null;
    /**
     * Held weakly so the interceptor does not keep the context alive; it stays null until
     * setApplicationContext is called.
     */
    private PerkWeakReference<Context> applicationContextRef = null;

    /**
     * Create a Retrofit instance for the given base URL that sends its requests through this interceptor.
     *
     * @param perkApiBaseUrl base URL of the API
     */
    public Retrofit create(@NonNull String perkApiBaseUrl) {
        PerkLogger.i(LOG_TAG, "Initializing API request facade for base URL: " + perkApiBaseUrl);
        // Only the first call builds the client, whatever base URL it was given.
        if (httpClient == null) {
            OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
            // Registering this object as an application interceptor is what makes intercept run
            // for each call made through the Retrofit instances.
            httpClientBuilder.addInterceptor(this);
            httpClient = httpClientBuilder.build();
        }

        // A new Retrofit instance is built on every call. JsonConverterFactory can write the
        // access token placeholder into JSON bodies, and intercept later replaces it with the real
        // token.
        return new Retrofit.Builder()
                .baseUrl(perkApiBaseUrl)
                .addConverterFactory(JsonConverterFactory.createDefault())
                .addCallAdapterFactory(new PerkRequestCallAdapterFactory())
                .client(httpClient)
                .build();
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        // Fails fast with an unchecked exception rather than sending nothing.
        if (request == null) {
            throw new IllegalStateException("Request details are not available that's why cannot send " +
                    "the request");
        }

        // Null when no context has been set or when the reference no longer yields one.
        Context applicationContext = applicationContextRef != null ? applicationContextRef.get() : null;

        if (applicationContext != null) {
            request = addAuthentication(applicationContext, request);
        } else {
            // If logErrorOrThrow returns instead of throwing, the request goes out without the
            // timestamp, the real token or the auth headers.
            PerkLogger.logErrorOrThrow(LOG_TAG, "Application context is not valid any more that's why " +
                    "cannot send the request");
        }

        // Logged as the caller built it, before authentication, so neither the access token nor
        // the Authorization header reaches the log.
        logRequest(chain.request());

        // The signed request, not the original one, is what goes to the network.
        Response response = chain.proceed(request);

        // logResponse only peeks at the body, so the caller can still read it in full.
        logResponse(response);

        return response;
    }

    public void setApplicationContext(@NonNull Context context) {
        // The old reference is cleared before it is replaced, so only one context is held at a
        // time.
        if (applicationContextRef != null) {
            applicationContextRef.clear();
            applicationContextRef = null;
        }
        // The application context is stored instead of the given one, so a short-lived context
        // such as an Activity is not retained.
        applicationContextRef = new PerkWeakReference<>(context.getApplicationContext());
    }

    /**
     * Returns null if formatting fails; both callers treat an empty or null timestamp as a reason
     * to leave the request unsigned.
     */
    private String currentTimestamp() {
        String timestamp = null;
        try {
            // The English locale keeps weekday and month names the same on every device, which
            // matters because the timestamp becomes part of the signed query or body.
            timestamp = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH)
                    .format(new Date());
        } catch (IllegalArgumentException ex) {
            PerkLogger.logErrorOrThrow(LOG_TAG, "Error while parsing current timestamp", ex);
        }
        return timestamp;
    }

    @NonNull
    private String readBodyAsString(@NonNull RequestBody requestBody) {
        try {
            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);
            return buffer.readUtf8();
        } catch (IOException | UnsupportedCharsetException | Error ex) {
            // Wrapped as an unchecked exception so that it propagates out of intercept and fails
            // the call.
            throw new IllegalStateException("Error while reading request body", ex);
        }
    }

    /**
     * The path token is replaced first for every method; after that the query or body is signed
     * depending on the method.
     */
    @NonNull
    private Request addAuthentication(@NonNull Context context, @NonNull Request request) throws HttpStatusException {
        String httpMethod = request.method();
        if (TextUtils.isEmpty(httpMethod)) {
            String errorMessage = "Request method is not provided for Example API request.";
            PerkLogger.logErrorOrThrow(LOG_TAG, errorMessage);
            throw new IllegalStateException(errorMessage);
        }

        // Replace access token with real access token
        request = AccessTokenInjector.INSTANCE.replaceAccessTokenInPath(context, request);

        // Methods other than these four, such as PATCH, get only the path substitution and no
        // timestamp or auth headers, unless logErrorOrThrow throws.
        switch (httpMethod) {
            case "GET":
                request = addAuthToGetRequest(context, request);
                break;
            case "POST":
            case "PUT":
            case "DELETE":
                request = addAuthToModifyingRequest(context, request);
                break;
            default:
                PerkLogger.logErrorOrThrow(LOG_TAG, "Currently we do not support adding " +
                        "authentication to request method: " + httpMethod);
        }

        return request;
    }

    @NonNull
    private RequestBody buildFormBodyWithAuth(@NonNull Context context,
                                              @NonNull String timestamp,
                                              @Nullable String body) throws HttpStatusException {
        // The timestamp goes in first, followed by the copied fields, so field order is timestamp
        // first, then the original order.
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("timestamp", timestamp);
        // With no body text the form holds only the timestamp.
        if (!TextUtils.isEmpty(body)) {
            AccessTokenInjector.INSTANCE.appendFormParams(context, body, formBody);
        }
        return formBody.build();
    }

    /**
     * Returns null when there is no timestamp, no content type, or an unsupported content type;
     * the caller then sends the request unchanged and without auth headers.
     */
    @Nullable
    private RequestBody addAuthToBody(@NonNull Context context, @Nullable RequestBody requestBody)
            throws HttpStatusException {
        RequestBody updatedRequestBody = null;
        String timestamp = currentTimestamp();
        if (!TextUtils.isEmpty(timestamp)) {
            if (requestBody == null) {
                // If request body is not provided then create a Form request body with timestamp
                updatedRequestBody = buildFormBodyWithAuth(context, timestamp, null);
            } else {
                String body = readBodyAsString(requestBody);
                // An empty body is replaced by a form body holding only the timestamp, so the
                // request's content type becomes form-encoded.
                if (TextUtils.isEmpty(body)) {
                    // If request body is empty then create a Form request body with timestamp
                    updatedRequestBody = buildFormBodyWithAuth(context, timestamp, null);
                } else {
                    // Matched on type and subtype only, so "application/json; charset=UTF-8" from
                    // JsonConverterFactory still counts as JSON.
                    MediaType contentType = requestBody.contentType();
                    if (contentType == null) {
                        PerkLogger.w(LOG_TAG, "Content type for the request is not available, " +
                                "that's why not adding authorization details.");
                    } else if (isSameMediaType(FORM_CONTENT_TYPE, contentType)) {
                        updatedRequestBody = buildFormBodyWithAuth(context, timestamp, body);
                    } else if (isSameMediaType(JSON_CONTENT_TYPE, contentType)) {
                        updatedRequestBody = buildJsonBodyWithAuth(context, timestamp, body);
                    } else {
                        PerkLogger.w(LOG_TAG, "Content type " + contentType + " is not supported, " +
                                "that's why not adding authorization details.");
                    }
                }
            }
        }
        return updatedRequestBody;
    }

    private void addAuthHeaders(@NonNull Context context,
                                @NonNull Request.Builder requestBuilder,
                                @NonNull String queryOrBody) {
        // The header is computed from the exact query or body text being sent, so this has to run
        // after the timestamp and token are in place. header() replaces any value the caller set.
        requestBuilder.header("Authorization", AuthorizationHelper.INSTANCE.buildAuthorizationHeader(context, queryOrBody));
        requestBuilder.header("Device-Info", DeviceInfoUtil.INSTANCE.getDeviceInfo(context));
        requestBuilder.header("User-Agent", DeviceInfoUtil.INSTANCE.getUserAgent(context));
    }

    private void logRequest(@NonNull Request request) {
        // Logs only when the configured level's number is at least INFO's number.
        if (PerkLogger.LogLevel.INFO.level <= PerkLogger.getLogLevel().level) {
            // Log request and response if log level is INFO or DEBUG
            StringBuilder requestDetails = new StringBuilder();
            requestDetails.append(request.method()).append(" ").append(request.url().toString()).append("\n");
            requestDetails.append(request.headers().toString()).append("\n");
            if (request.body() != null) {
                // Reads the body as the caller built it, so any access token placeholder appears
                // in the log instead of the real token.
                requestDetails.append(readBodyAsString(request.body())).append("\n");
            }

            PerkLogger.i(LOG_TAG, "------------ " + "Request" + " ------------\n" + requestDetails.toString());
        }
    }

    private void logResponse(@NonNull Response response) {
        // Uses the same threshold as logRequest, but the output is written at debug level.
        if (PerkLogger.LogLevel.INFO.level <= PerkLogger.getLogLevel().level) {
            // Log request and response if log level is INFO or higher
            StringBuilder responseDetails = new StringBuilder();
            responseDetails.append(response.code()).append(" ").append(response.message())
                    .append(" --> ").append(response.request().method()).append(" ")
                    .append(response.request().url()).append("\n");
            responseDetails.append(response.headers().toString()).append("\n");
            try {
                String contentLengthHeaderValue = response.header("Content-Length");
                // Without a Content-Length header the body is not logged at all.
                if (!TextUtils.isEmpty(contentLengthHeaderValue)) {
                    // A value that is not a number throws NumberFormatException, which the catch
                    // below handles.
                    int responseBodyByteLength = Integer.valueOf(contentLengthHeaderValue.trim());
                    // Peek at most twice the declared content length
                    responseDetails.append(response.peekBody(responseBodyByteLength * 2).string())
                            .append("\n");
                }
            } catch (IOException | NumberFormatException ex) {
                PerkLogger.logErrorOrThrow(LOG_TAG, "Error while parsing response", ex);
            }

            PerkLogger.d(LOG_TAG, "------------ " + "Response" + " ------------\n" + responseDetails.toString());
        }
    }

    private boolean isSameMediaType(@NonNull MediaType expectedMediaType,
                                    @NonNull MediaType actualMediaType) {
        // Parameters such as charset are ignored, so only type and subtype have to match.
        return TextUtils.equals(expectedMediaType.type(), actualMediaType.type())
                && TextUtils.equals(expectedMediaType.subtype(), actualMediaType.subtype());
    }

    @NonNull
    private Request addAuthToGetRequest(@NonNull Context context,
                                        @NonNull Request request) throws HttpStatusException {
        HttpUrl url = request.url();

        // Signing needs a URL, so a missing one is treated as a programming error.
        if (url == null) {
            throw new IllegalStateException("Request URL is invalid for Example API request.");
        }

        String timestamp = currentTimestamp();
        // If there is no timestamp, the request is returned with only the path token replaced.
        if (!TextUtils.isEmpty(timestamp)) {
            // Create URL builder with current query details
            HttpUrl.Builder urlBuilder = url.newBuilder();

            // Replace access token with real access token
            AccessTokenInjector.INSTANCE.replaceAccessTokenInQuery(context, url, urlBuilder);

            // Add timestamp parameter too
            urlBuilder.setQueryParameter("timestamp", timestamp);

            // The builder now holds both the real token and the timestamp, so the query has at
            // least the timestamp parameter.
            url = urlBuilder.build();

            // The encoded query is signed, so the signature covers the same bytes that are sent on
            // the wire.
            String query = url.encodedQuery();
            if (TextUtils.isEmpty(query)) {
                PerkLogger.logErrorOrThrow(LOG_TAG, "Query string for the request is not available " +
                        "that's why cannot add authentication header.");
            } else {
                Request.Builder requestBuilder = request.newBuilder();
                requestBuilder.url(url);
                addAuthHeaders(context, requestBuilder, query);
                request = requestBuilder.build();
            }
        }

        return request;
    }

    @NonNull
    private RequestBody buildJsonBodyWithAuth(@NonNull Context context,
                                              @NonNull String timestamp,
                                              @Nullable String body) throws HttpStatusException {
        // The body must be a JSON object; an array or a primitive makes getAsJsonObject throw
        // IllegalStateException, which is caught and wrapped below.
        try {
            JsonParser jsonParser = new JsonParser();
            JsonObject requestObject = jsonParser.parse(body).getAsJsonObject();
            // Adds the timestamp, or overwrites an existing timestamp field, before the token swap
            // and serialization.
            requestObject.addProperty("timestamp", timestamp);
            AccessTokenInjector.INSTANCE.replaceAccessTokenInJson(context, requestObject);
            String json = requestObject.toString();

            // The rebuilt body is declared as plain application/json with no charset parameter.
            return RequestBody.create(JSON_CONTENT_TYPE, json);
        } catch (JsonSyntaxException | IllegalStateException ex) {
            throw new IllegalStateException("Error while parsing JSON request body", ex);
        }
    }

    @NonNull
    private Request addAuthToModifyingRequest(@NonNull Context context,
                                              @NonNull Request request)
            throws HttpStatusException {
        // A null result means the body could not be signed, and the original request is returned
        // untouched.
        RequestBody body = addAuthToBody(context, request.body());
        if (body != null) {
            Request.Builder requestBuilder = request.newBuilder();
            // The request is rebuilt with its own method so the new body replaces the old one.
            switch (request.method()) {
                case "POST":
                    requestBuilder.post(body);
                    break;
                case "PUT":
                    requestBuilder.put(body);
                    break;
                case "DELETE":
                    requestBuilder.delete(body);
                    break;
                default:
                    PerkLogger.logErrorOrThrow(LOG_TAG, "Adding authorization parameter is not support " +
                            "for request method: " + request.method());
            }
            // The signature is computed from the text of the new body, so it covers the timestamp
            // and the real token.
            addAuthHeaders(context, requestBuilder, readBodyAsString(body));
            request = requestBuilder.build();
        }
        return request;
    }
}
