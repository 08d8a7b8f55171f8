/*
 * Replaces the access token placeholder string with the current session's access token wherever a
 * request carries it: URL path segments, query parameter values, form-encoded body values and
 * top-level JSON string fields. Each replacement calls requireAccessToken, which reads the session
 * from AuthAPIRequestController and throws HttpStatusException with 401 when there is no session
 * or the token is empty. Other exceptions raised while substituting are rewrapped as the same 401
 * error. APIRequestFacade calls the path replacement first, then the query, form or JSON variant
 * that matches the request method and content type.
 */
package com.jalsafen.request;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.jalsafen.request.auth.AuthAPIRequestController;
import com.jalsafen.request.auth.AuthenticatedSession;
import com.jalsafen.util.PerkLogger;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Holds no state, so the single instance can be shared by all requests.
 */
class AccessTokenInjector {

    private static final String TAG = AccessTokenInjector.class.getSimpleName();

    static final AccessTokenInjector INSTANCE = new AccessTokenInjector();

    private AccessTokenInjector() {
    }

    /**
     * Called only when a placeholder is found, so requests without a placeholder never need a
     * session.
     */
    @NonNull
    private String requireAccessToken(@NonNull Context context)
            throws HttpStatusException {

        // Fetch the access token of the current authenticated session
        AuthenticatedSession authenticatedSession =
                AuthAPIRequestController.INSTANCE.getCurrentAuthenticatedSessionDetails(context);

        if (authenticatedSession == null) {
            throw new HttpStatusException(HttpURLConnection.HTTP_UNAUTHORIZED);
        }

        String accessToken = authenticatedSession.getAccessToken();
        if (TextUtils.isEmpty(accessToken)) {
            throw new HttpStatusException(HttpURLConnection.HTTP_UNAUTHORIZED);
        }

        return accessToken;
    }

    private void replaceAccessTokenPlaceholder(@NonNull Context context,
                                               @NonNull Map.Entry<String, JsonElement> jsonElementPair)
            throws HttpStatusException {
        JsonElement jsonElementValue = jsonElementPair.getValue();
        // Only a string primitive exactly equal to the placeholder is replaced; numbers, nested
        // objects and arrays are left as they are.
        if (jsonElementValue.isJsonPrimitive() && jsonElementValue.getAsJsonPrimitive().isString()
                && "___perk___access___token___".equals(jsonElementValue.getAsString())) {
            try {
                jsonElementPair.setValue(new JsonPrimitive(requireAccessToken(context)));
            } catch (HttpStatusException ex) {
                // Rethrown as is, so an existing 401 is not wrapped a second time.
                throw ex;
            } catch (Exception ex) {
                throw new HttpStatusException(HttpURLConnection.HTTP_UNAUTHORIZED, ex);
            }
        }
    }

    @NonNull
    Request replaceAccessTokenInPath(@NonNull Context context, @NonNull Request request)
            throws HttpStatusException {
        HttpUrl httpUrl = request.url();
        if (httpUrl == null) {
            throw new IllegalStateException("Request URL is invalid for Example API request.");
        }

        List<String> pathSegments = httpUrl.pathSegments();
        if (pathSegments != null && !pathSegments.isEmpty()) {
            // Only the first matching segment is replaced. For segments ["users", placeholder,
            // "points"], index 1 gets the token, and setPathSegment encodes it for the path.
            int accessTokenVariableLocation = pathSegments.indexOf("___perk___access___token___");
            if (accessTokenVariableLocation >= 0) {
                try {
                    HttpUrl updatedHttpUrl = httpUrl
                            .newBuilder()
                            .setPathSegment(accessTokenVariableLocation, requireAccessToken(context))
                            .build();
                    request = request
                            .newBuilder()
                            .url(updatedHttpUrl)
                            .build();
                } catch (HttpStatusException ex) {
                    throw ex;
                } catch (Exception ex) {
                    throw new HttpStatusException(HttpURLConnection.HTTP_UNAUTHORIZED, ex);
                }
            }
        }

        return request;
    }

    void replaceAccessTokenInJson(@NonNull Context context, @NonNull JsonObject finalRequestObject)
            throws HttpStatusException {

        // Only the top-level entries are visited, so a placeholder inside a nested object stays
        // unreplaced.
        for (Map.Entry<String, JsonElement> jsonElementPair : finalRequestObject.entrySet()) {
            replaceAccessTokenPlaceholder(context, jsonElementPair);
        }
    }

    void appendFormParams(@NonNull Context context, @NonNull String formEncodedBody, @NonNull FormBody.Builder formBody)
            throws HttpStatusException {
        // For "a=1&b=" followed by the placeholder, "a" is copied as is and "b" gets the encoded
        // token.
        String[] formEncodedQueryStringPairs = formEncodedBody.split("&");
        for (String formEncodedQueryStringPair : formEncodedQueryStringPairs) {
            String[] formEncodedBodyPair = formEncodedQueryStringPair.split("=");
            // A pair without "=" such as "flag", a pair with an empty value such as "a=" (split
            // drops the trailing empty string, leaving one part), or a value with another "="
            // splits to a length other than 2, and each of these is logged and dropped from the
            // new body.
            if (formEncodedBodyPair.length != 2) {
                PerkLogger.e(TAG, "Error while appending key value pair: " + formEncodedQueryStringPair);
            } else {
                String value = formEncodedBodyPair[1];
                if ("___perk___access___token___".equals(value)) {
                    // addEncoded is used because the copied values are already form-encoded. The
                    // token is encoded first, so characters such as + and / reach the server intact.
                    formBody.addEncoded(formEncodedBodyPair[0], Uri.encode(requireAccessToken(context)));
                } else {
                    formBody.addEncoded(formEncodedBodyPair[0], value);
                }
            }
        }
    }

    void replaceAccessTokenInQuery(@NonNull Context context, @NonNull HttpUrl httpUrl, @NonNull HttpUrl.Builder urlBuilder)
            throws HttpStatusException {
        String query = httpUrl.query();
        // A cheap substring check avoids walking the parameters when the query has no placeholder.
        if (!TextUtils.isEmpty(query) && query.contains("___perk___access___token___")) {
            // Replace access token placeholder with user's access token
            Set<String> queryParameterNames = httpUrl.queryParameterNames();
            if (queryParameterNames == null) {
                throw new HttpStatusException(HttpURLConnection.HTTP_UNAUTHORIZED);
            }

            // Names are read from the unchanged httpUrl while writes go to urlBuilder, so the
            // iteration is not affected. queryParameter returns the decoded first value for a
            // name, and setQueryParameter replaces every value under that name.
            for (String parameterName : queryParameterNames) {
                String value = httpUrl.queryParameter(parameterName);
                if ("___perk___access___token___".equals(value)) {
                    try {
                        urlBuilder.setQueryParameter(parameterName, requireAccessToken(context));
                    } catch (HttpStatusException ex) {
                        throw ex;
                    } catch (Exception ex) {
                        throw new HttpStatusException(HttpURLConnection.HTTP_UNAUTHORIZED, ex);
                    }
                }
            }
        }
    }
}
