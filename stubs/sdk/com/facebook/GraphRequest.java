// Stand-in for the Facebook SDK's Graph API request: the me-request answers on the main looper
// with the user id and the email carried by the access token, limited to the asked "fields".
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class GraphRequest {
	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken token;
	private final GraphJSONObjectCallback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
		this.token = token;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(() -> {
			JSONObject me = new JSONObject();
			String fields = parameters.getString("fields");
			try {
				me.put("id", token.getUserId());
				if (fields == null || Arrays.asList(fields.split(",")).contains("email")) {
					me.put("email", token.email);
				}
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			callback.onCompleted(me, new GraphResponse());
		});
	}
}
