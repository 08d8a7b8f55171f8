/*
 * Retrofit converter factory that uses Gson in both directions. For request bodies, when the
 * service method carries AccessTokenAnnotation, the serialized object gets one extra field, named
 * by the annotation and set to the access token placeholder, which APIRequestFacade later swaps
 * for the real token. Without the annotation the value is written directly by its adapter.
 * Response bodies are read by the type's adapter from the body's character stream, and the body is
 * closed afterwards.
 */
package com.jalsafen.request;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import com.jalsafen.request.auth.annotation.AccessTokenAnnotation;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.Buffer;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * A {@link retrofit2.Converter.Factory} which uses Gson for converting to and from JSON.
 */
public class JsonConverterFactory extends Converter.Factory {

    private final Gson gson;

    private JsonConverterFactory(@NonNull Gson gson) {
        this.gson = gson;
    }

    /**
     * Create an instance using a default {@link com.google.gson.Gson} instance for conversion. Encoding to JSON and
     * decoding from JSON (when no charset is specified by a header) will use UTF-8.
     */
    public static JsonConverterFactory createDefault() {
        // Uses a plain Gson with default settings.
        return create(new Gson());
    }

    /** Create an instance using {@code gson} for conversion. Encoding to JSON and
     * decoding from JSON (when no charset is specified by a header) will use UTF-8. */
    public static JsonConverterFactory create(@NonNull Gson gson) {
        return new JsonConverterFactory(gson);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {

        // If several AccessTokenAnnotation instances are present, the last one wins; null means no
        // token field is added.
        String accessTokenField = null;
        if (methodAnnotations != null) {
            for (Annotation methodAnnotation : methodAnnotations) {
                accessTokenField = (methodAnnotation instanceof AccessTokenAnnotation)
                        ? ((AccessTokenAnnotation) methodAnnotation).fieldName() : accessTokenField;
            }
        }

        // The adapter is looked up once per service method and reused for every call.
        TypeAdapter<?> typeAdapter = gson.getAdapter(TypeToken.get(type));
        return new RequestBodyConverter<>(gson, typeAdapter, accessTokenField);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        TypeAdapter<?> typeAdapter = gson.getAdapter(TypeToken.get(type));
        return new ResponseBodyConverter<>(gson, typeAdapter);
    }

    private static final class RequestBodyConverter<T> implements Converter<T, RequestBody> {
        /**
         * Carries a charset parameter; APIRequestFacade compares only type and subtype, so it
         * still treats the body as JSON.
         */
        private static final MediaType JSON_MEDIA_TYPE =
                MediaType.parse("application/json; charset=UTF-8");
        private static final Charset UTF8 = Charset.forName("UTF-8");

        private final Gson gson;
        private final TypeAdapter<T> adapter;
        private final String accessTokenField;

        private RequestBodyConverter(@NonNull Gson gson,
                                     @NonNull TypeAdapter<T> adapter,
                                     @Nullable String accessTokenField) {
            this.gson = gson;
            this.adapter = adapter;
            this.accessTokenField = accessTokenField;
        }

        public RequestBody toRequestBody(T value) throws IOException {
            Buffer buffer = new Buffer();
            OutputStreamWriter writer = new OutputStreamWriter(buffer.outputStream(), UTF8);
            JsonWriter jsonWriter = gson.newJsonWriter(writer);
            // The value must serialize to a JSON object, or getAsJsonObject throws
            // IllegalStateException. addProperty overwrites a field of the same name.
            if (!TextUtils.isEmpty(accessTokenField)) {
                // Add the access token placeholder to the body object, replaced with the real token when the request is sent
                JsonObject body = adapter.toJsonTree(value).getAsJsonObject();
                body.addProperty(accessTokenField, "___perk___access___token___");
                gson.toJson(body, jsonWriter);
            } else {
                adapter.write(jsonWriter, value);
            }
            // Closing flushes the characters buffered in the OutputStreamWriter into the buffer;
            // without it readByteString could miss the end of the JSON.
            jsonWriter.close();

            return RequestBody.create(JSON_MEDIA_TYPE, buffer.readByteString());
        }

        @Override
        public RequestBody convert(T value) throws IOException {
            return toRequestBody(value);
        }
    }

    private static final class ResponseBodyConverter<T> implements Converter<ResponseBody, T> {
        private final Gson gson;
        private final TypeAdapter<T> adapter;

        private ResponseBodyConverter(@NonNull Gson gson, @NonNull TypeAdapter<T> adapter) {
            this.gson = gson;
            this.adapter = adapter;
        }

        public T readResponse(ResponseBody value) throws IOException {
            // OkHttp's charStream decodes using the response's declared charset and defaults to
            // UTF-8.
            JsonReader jsonReader = gson.newJsonReader(value.charStream());
            try {
                return adapter.read(jsonReader);
            } finally {
                value.close();
            }
        }

        @Override
        public T convert(ResponseBody value) throws IOException {
            return readResponse(value);
        }
    }
}
