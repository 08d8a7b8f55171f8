package com.jalsafen.request.device;

import com.jalsafen.request.PerkRequest;
import com.jalsafen.request.model.Data;

import retrofit2.http.DELETE;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Perk API endpoints for assigning the current device to a user. The access token is a path
 * segment, so its placeholder is swapped for the real token when the request is sent.
 */
interface DeviceAPI {

    @PUT("v1/users/{token}/devices.json")
    PerkRequest<Data> registerDevice(@Path("token") String accessToken);

    @DELETE("v1/users/{token}/devices.json")
    PerkRequest<Data> unregisterDevice(@Path("token") String accessToken);
}
