package com.jalsafen.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.jalsafen.request.annotation.NullableData;
import com.jalsafen.request.auth.AuthAPIRequestController;
import com.jalsafen.request.auth.AuthenticatedSession;
import com.jalsafen.util.PerkLogger;
import com.jalsafen.util.reference.PerkWeakReference;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements {@link PerkRequest} behaviour for Perk API calls.
 *
 * @param <T> Type of the HTTP response body to be parsed
 */
final class PerkRequestCall<T> implements PerkRequest<T>,
        AuthAPIRequestController.OnAuthenticatedSessionRefreshedListener, Callback<PerkResponse<T>> {
    private static final String TAG = PerkRequestCall.class.getSimpleName();
    /**
     * Execute request call
     */
    private final Call<PerkResponse<T>> call;
    /**
     * The executor used for executing callback
     */
    private final Executor callbackExecutor;
    /**
     * The class of the response data
     */
    private final Class responseClass;
    /**
     * The {@link Context} instance of the Android application, which is used for authenticating
     * current user.
     */
    private PerkWeakReference<Context> contextRef = null;
    /**
     * {@link OnRequestFinishedListener} instance for asynchronous execution requests
     */
    private PerkWeakReference<OnRequestFinishedListener<T>> listenerRef = null;
    /**
     * Retry count of the request
     */
    private int retryCount = 0;
    /**
     * Async requests in flight with their listeners, held until the outcome: the weak references
     * alone would let a GC drop the library's own callbacks (e.g. a session refresh) midway.
     */
    private static final ConcurrentHashMap<PerkRequestCall<?>, Object> IN_FLIGHT = new ConcurrentHashMap<>();
    /**
     * Whether the {@link PerkRequest} instance is sync(true) or async(false).
     */
    private boolean synchronous = false;

    /**
     * Constructs sync or async Perk API request.
     *
     * @param call             The call instance which will be executed by the implementer
     * @param callbackExecutor Executor used for running listener callbacks. If null, callbacks are
     *                         posted to the main thread.
     * @param responseClass    The class of the response data
     */
    PerkRequestCall(@NonNull Call<?> call, @Nullable Executor callbackExecutor, @NonNull final Class responseClass) {
        // Unchecked cast. The adapter declared PerkResponse<upper bound> as the response type, so
        // bodies arrive wrapped.
        this.call = (Call<PerkResponse<T>>) call;
        this.callbackExecutor = callbackExecutor;
        this.responseClass = responseClass;
    }

    /**
     * Handles client error (4XX) responses of the Perk API. 401 is handled by refreshing the
     * session, 403 resets the session and fails as a suspended account, other codes fail as client
     * errors.
     *
     * @param code     The error response code returned by the Perk API
     * @param response The response instance of the Perk API
     * @return The response data if the request is sync and retried without being failed. Otherwise
     * null value is returned.
     * @throws PerkRequestException If the request is sync and it fails.
     */
    @NonNull
    private T handleErrorCode(final int code, @Nullable PerkResponse<T> response) throws PerkRequestException {
        T returnValue = null;
        Context context = (contextRef != null) ? contextRef.get() : null;
        switch (code) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                returnValue = handleUnauthorized(context, response);
                break;
            case HttpURLConnection.HTTP_FORBIDDEN:
                // The stored session is reset first, then the request fails as ACCOUNT_SUSPENDED
                // without a retry.
                if (context != null) {
                    AuthAPIRequestController.INSTANCE.resetAuthenticationSession(context);
                } else {
                    PerkLogger.logErrorOrThrow(TAG, "Application context is not valid when request is finished.");
                }
                ErrorType errorType = ErrorType.ACCOUNT_SUSPENDED;
                errorType.setResponseCode(code);
                fail("Application context is not valid when request is finished.", errorType, response);
                break;
            default:
                // The server's message is preferred, and the status code is used only when the
                // message is null or empty.
                String message = (response != null) ? response.getMessage() : null;
                errorType = ErrorType.CLIENT_ERROR;
                errorType.setResponseCode(code);
                fail(TextUtils.isEmpty(message) ? "Error code received: " + code : message, errorType, response);
                break;
        }
        // Null in async mode, and also in sync mode when the request failed asynchronously through
        // the listener.
        return returnValue;
    }

    /**
     * Handles 401 response codes. If the current session is expired, it is refreshed and the request
     * is executed again; otherwise the request fails.
     *
     * @param context  The {@link Context} instance of the Android application, which is used for
     *                 authenticating current user.
     * @param response The response instance of the Perk API
     * @return The result of the re-executed request if the request is sync. Otherwise null value is
     * returned.
     * @throws PerkRequestException If the request is sync and re-authentication or the request fails.
     */
    @NonNull
    private T handleUnauthorized(@Nullable Context context, @Nullable PerkResponse<T> response) throws PerkRequestException {
        T returnValue = null;
        ErrorType errorType = ErrorType.UNAUTHORIZED;
        errorType.setResponseCode(HttpURLConnection.HTTP_UNAUTHORIZED);
        if (context == null) {
            PerkLogger.logErrorOrThrow(TAG, "Application context is not valid when request is finished.");
            fail("Application context is not valid when request is finished.", errorType, response);
        } else {
            AuthenticatedSession session = AuthAPIRequestController.INSTANCE.getCurrentAuthenticatedSessionDetails(context);
            // Only an expired session is refreshed; otherwise the request fails
            if (session != null && session.isTokenExpired()) {
                if (synchronous) {
                    try {
                        // Trying to authenticate session again and giving a chance to the request for re-execution
                        AuthAPIRequestController.INSTANCE.refreshAuthenticationSessionSync(context);
                        returnValue = retry("User session is not authenticated", errorType, response);
                    } catch (PerkRequestException e) {
                        throw new PerkRequestException("User session is not authenticated.", errorType, response, e);
                    }
                } else {
                    // The outcome arrives in onAuthenticationSessionRefreshed. The retry counter
                    // is not consumed on this path.
                    AuthAPIRequestController.INSTANCE.refreshAuthenticationSession(context, this);
                }
            } else {
                fail("Authenticated session is not valid any more.", errorType, response);
            }
        }
        return returnValue;
    }

    /**
     * Handles the Perk API response after body is successfully parsed. If the request is sync,
     * returns the result and if it's async just notifies listener.
     *
     * @param response            The response instance of the Perk API
     * @param isStatusOkNoContent If true, means that, the server returned {@link HttpURLConnection#HTTP_NO_CONTENT}.
     * @return The result of the request it's sync. Otherwise null value is returned.
     * @throws PerkRequestException If the request is sync and the data received in the response body is null.
     */
    @NonNull
    private T handleResponseBody(@Nullable final PerkResponse<T> response, final boolean isStatusOkNoContent) throws PerkRequestException {
        T dataParsed = (response != null) ? response.getData() : null;
        T returnValue = null;
        // A missing body fails unless the status was 204, where no body is expected.
        if (!isStatusOkNoContent && response == null) {
            fail("Data received in response body is empty", ErrorType.UNEXPECTED_ERROR, null);
        } else if (isStatusOkNoContent || dataParsed != null || responseClass.isAnnotationPresent(NullableData.class)) {
            if (!synchronous) {
                // Not sync so set result on listener
                notifySuccess(dataParsed, (response != null) ? response.getMessage() : null);
            } else {
                // Clear context as soon as possible for not being held for long
                clearContext();
            }
            returnValue = dataParsed;
        } else {
            fail("Data received in response body is empty", ErrorType.UNEXPECTED_ERROR, response);
        }
        return returnValue;
    }

    /**
     * Handles the thrown errors in the Perk API. Retries if it's a network exception.
     *
     * @param throwable The exception instance thrown
     * @return The response data if the request is sync and retried without being failed. Otherwise
     * null value is returned.
     * @throws PerkRequestException If failure notification needs to be sent for the request or failure
     *                              result needs to be returned for this sync request.
     */
    @NonNull
    private T handleThrowable(@NonNull final Throwable throwable) throws PerkRequestException {
        T returnValue = null;
        // Only IOExceptions, such as connection failures, are retried. Any other throwable fails
        // at once as UNEXPECTED_ERROR.
        if (throwable instanceof IOException) {
            returnValue = handleNetworkError();
        } else {
            notifyFailure(throwable.getMessage(), ErrorType.UNEXPECTED_ERROR, null, throwable);
        }
        return returnValue;
    }

    /**
     * Handles the Perk API call response by its HTTP status code.
     *
     * @param result The response of the Perk API request
     * @return The response data if the request is sync. Otherwise null value is returned.
     * @throws PerkRequestException If the request is sync and it fails.
     */
    @NonNull
    private T handleResponse(@NonNull final Response<PerkResponse<T>> result) throws PerkRequestException {
        final int responseCode = result.code();
        T returnValue;
        if (responseCode >= 200 && responseCode < 300) { // Successful
            // Any 2xx is a success, and only 204 tolerates a missing body or data.
            returnValue = handleResponseBody(result.body(), responseCode == HttpURLConnection.HTTP_NO_CONTENT);
        } else {
            PerkResponse<T> parsedResponse;
            try {
                // Retrofit does not parse error bodies, so parse it here
                ResponseBody responseBody = result.errorBody();
                // string() consumes the error body, so it can be read only once. An absent or
                // empty body leaves parsedResponse null.
                String bodyString = (responseBody != null) ? responseBody.string() : null;
                Type perkResponseType = new TypeToken<PerkResponse<T>>() {}.getType();
                parsedResponse = (!TextUtils.isEmpty(bodyString)) ? new Gson().fromJson(bodyString, perkResponseType) : null;
            } catch (IOException | JsonSyntaxException e) {
                PerkLogger.logErrorOrThrow(TAG, "Error while reading response body returned in error response.", e);
                parsedResponse = null;
            }
            // 4xx codes are never retried, except a 401 with an expired session.
            if (responseCode >= 400 && responseCode < 500) { // Client error
                returnValue = handleErrorCode(responseCode, parsedResponse);
            } else if (responseCode >= 500 && responseCode < 600) { // Server error
                // 5xx codes go through retry and share the same attempt limit.
                returnValue = handleServerError(responseCode, parsedResponse);
            } else {
                // Other codes (e.g. 1XX or 3XX) are unexpected
                PerkLogger.logErrorOrThrow(TAG, "Unexpected response code " + responseCode + " is received for Perk API with response body:\n" + parsedResponse);
                ErrorType errorType = ErrorType.UNEXPECTED_ERROR;
                errorType.setResponseCode(responseCode);
                fail("Error code received: " + responseCode, errorType, parsedResponse);
                returnValue = null;
            }
        }
        return returnValue;
    }

    /**
     * Called on every completion path so the weak context reference does not outlive the request.
     */
    private void clearContext() {
        IN_FLIGHT.remove(this);
        if (contextRef != null) {
            contextRef.clear();
            contextRef = null;
        }
    }

    /**
     * Informs {@link OnRequestFinishedListener} instance about the successful request attached to
     * this asynchronous request execution.
     *
     * @param result  The result of the request
     * @param message The message of the successful execution
     */
    private void notifySuccess(@NonNull final T result, @Nullable final String message) {
        // The reference is dropped straight after reading, so a later success or failure for this
        // execution finds no listener and only logs.
        final OnRequestFinishedListener<T> onFinishHandler = (listenerRef != null) ? listenerRef.remove() : null;
        listenerRef = null;
        if (onFinishHandler != null) {
            // Without an executor the callback is posted to the main looper, never run on the
            // calling thread.
            if (callbackExecutor != null) {
                callbackExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        onFinishHandler.onSuccess(result, message);
                    }
                });
            } else {
                // Run code in the UI thread if an executor is not provided.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onFinishHandler.onSuccess(result, message);
                    }
                });
            }
        } else {
            PerkLogger.w(TAG, "Listener is not valid any more that's why cannot inform the listener about successful response.");
        }
        clearContext();
    }

    /**
     * Notifies {@link OnRequestFinishedListener}'s {@link OnRequestFinishedListener#onFailure(ErrorType,
     * PerkResponse)}
     * with the same parameters if request call is asynchronous or {@link PerkRequestException} is
     * thrown with the same parameters if request is sync.
     *
     * @param logMessage   The message of the cause of failure
     * @param errorType    The type of the error occurred while executing request
     * @param perkResponse The response instance of the Perk API
     * @throws PerkRequestException If request is already sync and {@link PerkRequestException} needs
     *                              to be thrown.
     */
    private void fail(@NonNull final String logMessage,
                      @NonNull final ErrorType errorType,
                      @Nullable final PerkResponse<T> perkResponse) throws PerkRequestException {
        notifyFailure(logMessage, errorType, perkResponse, null);
    }

    /**
     * Notifies {@link OnRequestFinishedListener#onFailure(ErrorType, PerkResponse)} if request call
     * is asynchronous or throws {@link PerkRequestException} if request is sync.
     *
     * @param logMessage          The message of the cause of failure
     * @param errorType           The type of the error occurred while executing request
     * @param perkResponse        The response instance of the Perk API
     * @param underlyingException If there are any underlying exceptions caught, they can be passed in here
     * @throws PerkRequestException If request is already sync and {@link PerkRequestException} needs
     *                              to be thrown.
     */
    private void notifyFailure(@NonNull final String logMessage,
                               @NonNull final ErrorType errorType,
                               @Nullable final PerkResponse<T> perkResponse,
                               @Nullable Throwable underlyingException) throws PerkRequestException {
        // Sync failures always surface as an exception. Async failures go only to the listener and
        // are never thrown.
        if (synchronous) {
            throw new PerkRequestException(logMessage, errorType, perkResponse, underlyingException);
        } else {
            final OnRequestFinishedListener<T> onFinishListener = (listenerRef != null) ? listenerRef.remove() : null;
            listenerRef = null;
            if (onFinishListener != null) {
                if (callbackExecutor != null) {
                    callbackExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            onFinishListener.onFailure(errorType, perkResponse);
                        }
                    });
                } else {
                    // Deliver the result to the main thread if an executor is not provided.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            onFinishListener.onFailure(errorType, perkResponse);
                        }
                    });
                }
            } else {
                PerkLogger.w(TAG, "Listener is not valid any more that's why cannot inform the listener that there is an error while executing request.");
            }
            // The context is released once the outcome is delivered, whether or not a listener was
            // still reachable.
            clearContext();
        }
    }

    /**
     * Handles network errors by retrying the request.
     *
     * @return The data returned from request call
     * @throws PerkRequestException If failure notification needs to be sent for the request or failure
     *                              result needs to be returned for this sync request.
     */
    @NonNull
    private T handleNetworkError() throws PerkRequestException {
        return retry("There is no internet connection while executing request.", ErrorType.NETWORK_ERROR, null);
    }

    /**
     * Handles server errors by retrying the request.
     *
     * @param responseCode The error response code returned by the Perk API
     * @param response     The response instance of the Perk API
     * @return The data returned from request call
     * @throws PerkRequestException If the request is sync and it fails.
     */
    @NonNull
    private T handleServerError(final int responseCode, @Nullable PerkResponse<T> response) throws PerkRequestException {
        String message = (response != null) ? response.getMessage() : null;
        ErrorType type = ErrorType.SERVER_ERROR;
        type.setResponseCode(responseCode);
        return retry(TextUtils.isEmpty(message) ? "Perk server is not responding" : message, type, response);
    }

    /**
     * Retries the request up to 2 times. After that the request fails.
     *
     * @param logMessage   The message of the error which is occurred
     * @param errorType    The type of the error occurred while executing request
     * @param perkResponse The error response instance returned from Perk API if there is any
     * @return The data returned from request call
     * @throws PerkRequestException If {@link PerkRequest} is set as sync and the retried request
     *                              fails or cannot be retried any more.
     */
    @NonNull
    private T retry(@NonNull String logMessage, @NonNull ErrorType errorType,
                    @Nullable PerkResponse<T> perkResponse) throws PerkRequestException {
        T returnValue = null;
        // The counter is incremented before the check and is shared by network, 5xx and sync 401
        // retries on this instance. Values 1 and 2 retry and 3 fails, so one execution runs at
        // most three times.
        retryCount++;
        if (retryCount < 3) {
            if (synchronous) {
                try {
                    returnValue = handleResponse(call.clone().execute());
                } catch (Exception e) {
                    throw new PerkRequestException(e.getMessage(), errorType, null, e);
                }
            } else {
                // A Retrofit Call can be enqueued only once, so a clone is used. The clone reports
                // back to this instance, so retryCount and the listener carry over.
                call.clone().enqueue(this);
            }
        } else {
            fail(logMessage, errorType, perkResponse);
        }
        return returnValue;
    }

    @Override
    public void cancel() {
        call.cancel();
    }

    @Override
    @NonNull
    public PerkRequest<T> clone() {
        // The new instance starts with retryCount 0 and no context or listener. Only the executor
        // and the response class are shared.
        return new PerkRequestCall<T>(call.clone(), callbackExecutor, responseClass);
    }

    @Override
    public void executeAsync(@NonNull final Context context, @NonNull final OnRequestFinishedListener<T> onFinishListener) {
        // Re-executing the same instance replaces the context from the previous run.
        clearContext(); // If retrying a valid context from somewhere else, clean it.
        // The application context is held, not the caller's, and only weakly.
        contextRef = new PerkWeakReference<Context>(context.getApplicationContext());
        APIRequestFacade.INSTANCE.setApplicationContext(context.getApplicationContext());
        if (listenerRef != null) {
            listenerRef.clear(); // Clean existing listener
            listenerRef = null;
        }
        listenerRef = new PerkWeakReference<OnRequestFinishedListener<T>>(onFinishListener);
        IN_FLIGHT.put(this, onFinishListener);
        // This flag decides, for every later step including retries, whether results are thrown or
        // returned, or sent to the listener.
        synchronous = false;
        // Retrofit calls back into onResponse or onFailure on this instance.
        call.enqueue(this); // onResponse and onFailure of this instance retry or let listener know the result
    }

    @Override
    @NonNull
    public T executeSync(@NonNull final Context context) {
        clearContext(); // If retrying a valid context from somewhere else, clean it.
        contextRef = new PerkWeakReference<Context>(context.getApplicationContext());
        APIRequestFacade.INSTANCE.setApplicationContext(context.getApplicationContext());
        synchronous = true;
        try {
            return handleResponse(call.execute());
        } catch (PerkRequestException e) {
            // The checked PerkRequestException escapes a method that does not declare it. It
            // passes through unchanged, while any other exception is wrapped as UNEXPECTED_ERROR.
            throw PerkRequestCall.<RuntimeException>sneakyThrow(e); // Already at desired state
        } catch (Exception e) {
            throw PerkRequestCall.<RuntimeException>sneakyThrow(
                    new PerkRequestException("Error while executing request", ErrorType.UNEXPECTED_ERROR, null, e));
        }
    }

    @Override
    public void onAuthenticationSessionRefreshed(@Nullable final AuthenticatedSession session) {
        if (session != null) {
            // A clone is needed because the original call has already been enqueued.
            this.call.clone().enqueue(this); // onResponse and onFailure of this instance retry or let listener know the result
        } else {
            try {
                ErrorType type = ErrorType.UNAUTHORIZED;
                type.setResponseCode(HttpURLConnection.HTTP_UNAUTHORIZED);
                // In async mode fail only notifies the listener. The catch guards the listener
                // dispatch itself.
                fail("User's session is not authenticated", type, null);
            } catch (Exception e) {
                PerkLogger.logErrorOrThrow(TAG, "Error occurred while handling failure response and listener is not notified about it.");
            }
        }
    }

    @Override
    public void onFailure(final Call<PerkResponse<T>> call, final Throwable t) {
        // Nothing may be thrown back into Retrofit's callback thread, so handling errors are only
        // logged.
        try {
            handleThrowable(t);
        } catch (Exception e) {
            PerkLogger.logErrorOrThrow(TAG, "Error occurred while handling failure response and listener is not notified about it.");
        }
    }

    @Override
    public void onResponse(final Call<PerkResponse<T>> call, final Response<PerkResponse<T>> response) {
        try {
            // The return value is ignored, because async results reach the listener inside the
            // handlers.
            handleResponse(response);
        } catch (Exception e) {
            PerkLogger.logErrorOrThrow(TAG, "Error occurred while handling failure response and listener is not notified about it.");
        }
    }

    /**
     * Rethrows the given throwable without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <X extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws X {
        // The cast to X is erased, so the throwable is thrown as it is. Callers write "throw
        // sneakyThrow(...)" so the compiler sees the statement end.
        throw (X) throwable;
    }
}
