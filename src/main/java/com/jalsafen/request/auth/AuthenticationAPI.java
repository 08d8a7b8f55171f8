package com.jalsafen.request.auth;

import com.jalsafen.request.PerkRequest;
import com.jalsafen.request.model.Data;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Perk Auth API endpoints.
 */
interface AuthenticationAPI {

    @POST("v1/oauth/token.json")
    PerkRequest<AuthenticatedSession> send(@Body PasswordRequest request);

    @POST("v1/oauth/token.json")
    PerkRequest<AuthenticatedSession> send(@Body SocialAuthRequest request);

    @POST("v1/oauth/token.json")
    PerkRequest<AuthenticatedSession> send(@Body RefreshRequest request);

    @POST("v1/users.json")
    PerkRequest<Data> send(@Body RegisterRequest request);
}
