package com.obdarex.perkprizemob.constants;

import com.obdarex.perkprizemob.aphone.BuildConfig;

/**
 * Server addresses and SDK settings shared by the app.
 */
public class AppConstants {

	/**
	 * True in a release build: the library then works against the production environment.
	 */
	public static final boolean bIsProd = !BuildConfig.DEBUG;

	private static final String API = "https://api-v2.jalsafen.com/v1/";
	public static final String REDEEM_API = API + "rewards.json";
	public static final String SWEEPS_API = API + "sweepstakes.json";
	public static final String SWEEPS_REDEEM = API + "sweepstakes/enter.json";
	public static final String TOKEN_DATA_URL = API + "tokens/award.json";
	public static final String PUSH_TOKEN_REGISTRATION = API + "push/register.json";
	/**
	 * Callers append "placement=...".
	 */
	public static final String WATERFALL_API = API + "waterfall.json?";
	public static final String SETTINGS_URL = API + "settings.json";
	public static final String GEO_LOCATION = API + "geo.json";
	/**
	 * Callers append "f=uID&v=<user id>&cid=<campaign>&...".
	 */
	public static final String SURVEY_SID = API + "sid.json?";
	/**
	 * Callers append "<access token>/devices.json".
	 */
	public static final String ASSIGN_DEVICE = API + "users/";
	/**
	 * Callers append the access token.
	 */
	public static final String USER_POINTS = API + "users/points.json?access_token=";
	public static final String REDEEM_URL = "https://v2.jalsafen.com/redeem";
	public static final String kTrialPayUrl = "https://v2.jalsafen.com/offers/trialpay?access_token=";
	/**
	 * Appended, followed by the version name, to the WebView's own user agent.
	 */
	public static final String USER_AGENT_INTERNAL = " PerkPrizeMob/";

	public static final String COUNTLY_SERVER_URL = "https://countly.invalid";
	public static final String COUNTLY_APP_KEY = "YOUR_COUNTLY_APP_KEY";
}
