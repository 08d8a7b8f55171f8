/*
 * Sends HTTP requests through Apache HttpClient and returns the body and status code as a
 * WebServiceResponse. For POST, getEncodedParams appends a URL-encoded timestamp to the caller's
 * parameters and computes an HMAC-SHA256 of that string. The key is the first 64 characters of the
 * native ppmStr, and the result is the three parts joined by a separator. postAPIResponse splits
 * them apart, sends the timestamped parameters as the body and the hex digest in the Authorization
 * header, while GET requests carry no signature. Both methods read the body line by line, pass the
 * request details to Utils, and on failure return an empty body.
 */
package com.obdarex.perkprizemob.custom;

import com.obdarex.perkprizemob.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

public class WebService {

	static {
		// The library must load before the native ppmStr can be bound; a load failure stops this
		// class from initializing.
		System.loadLibrary("ppm");
	}
	private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

	/**
	 * Turns each byte into two lowercase hex digits, high nibble first: -89 is 0xFFFFFFA7 as an
	 * int, and the masks give 10 and 7, so "a7". A 32-byte SHA-256 MAC yields 64 characters.
	 */
	private static String asHex(byte[] buf) { //convert byte array to hex string 
		final char[] chars = new char[2 * buf.length];
		for (int i = 0; i < buf.length; ++i) {
			chars[2 * i] = HEX_CHARS[(buf[i] & 0xF0) >>> 4]; //Take 4 MSB and get the correct char
			chars[2 * i + 1] = HEX_CHARS[buf[i] & 0x0F]; //take 4 LSB and get the correct char
		}
		return new String(chars);
	}

	/**
	 * Only its first 64 characters are used as the key, so a shorter result makes substring throw,
	 * which the two catch clauses in getEncodedParams do not cover.
	 */
	public static native String ppmStr();

	public static String getEncodedParams(String param)
	{
		Calendar cal = Calendar.getInstance();
		Date currentLocalTime = cal.getTime();
		// Locale.US keeps the day and month names in English whatever the device locale.
		DateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        String localTime = date.format(currentLocalTime);
        try {
			// URLEncoder writes spaces as '+', which are replaced with %20; commas and colons
			// become %2C and %3A. UTF-8 is a required charset, so the catch should not trigger.
			localTime = URLEncoder.encode(localTime, "UTF-8").replaceAll("\\+", "%20");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
        
        String parameters = "";
        // param must not be null. An empty param yields "?timestamp=...", and anything else gets
        // "&timestamp=..." appended.
        if (param.equals(""))
            parameters = "?timestamp=" + localTime;
        else
        	parameters = param + "&timestamp=" + localTime;
        String encodedParams = "";

        try {
        Mac mac;
		mac = Mac.getInstance("HmacSHA256");
        
        // The key bytes come from getBytes in the platform default charset.
        SecretKeySpec secret = new SecretKeySpec(ppmStr().substring(0, 64).getBytes(), mac.getAlgorithm());
        
        mac.init(secret);
        
        // The digest covers the whole parameter string, timestamp included, so changing either one
        // gives a different signature.
        byte[] digest = mac.doFinal(parameters.getBytes());
        // If the MAC step throws, encodedParams stays "" and the middle part of the result is
        // empty.
        encodedParams = asHex(digest);
        
	} catch (InvalidKeyException e1) {
		e1.printStackTrace();
	} catch (NoSuchAlgorithmException e) {
		e.printStackTrace();
	}
        
        // Callers split on this separator, so the parameters must not contain it. For "a=1" the
        // result is "a=1&timestamp=T", the separator, 64 hex characters, the separator, then T.
        return parameters + "|$|SEPARATOR|$|" + encodedParams + "|$|SEPARATOR|$|" + localTime;
	}
	public static final WebServiceResponse postAPIResponse(String _url, String _params, boolean _charset) {
		int statusCode = 0;
		try {

			String updatedAndEncodedParams = getEncodedParams(_params);
			// The pipes and dollar signs are escaped because they are regex metacharacters. An
			// empty middle part is kept by split, so [1] is then "".
			String updatedParams = updatedAndEncodedParams.split("\\|\\$\\|SEPARATOR\\|\\$\\|")[0];
			String encodedParams = updatedAndEncodedParams.split("\\|\\$\\|SEPARATOR\\|\\$\\|")[1];

			HttpParams params = new BasicHttpParams();
			params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
					HttpVersion.HTTP_1_1);
			HttpClient httpClient = new DefaultHttpClient(params);


			HttpPost post = new HttpPost(_url);
			post.setHeader("Content-Type", "application/x-www-form-urlencoded");
			post.setHeader("User-Agent", Utils.getUserAgent());
			post.setHeader("Device-Info", Utils.getDeviceInfo());
			// The timestamp is not a header; it travels only inside the signed body.
			post.setHeader("Authorization","PerkPrizeMob " + encodedParams);
			// true encodes the body as UTF-8; false falls back to StringEntity's default charset.
			if (_charset)
				post.setEntity(new StringEntity(updatedParams, "UTF-8"));
			else
				post.setEntity(new StringEntity(updatedParams));

			HttpResponse response = httpClient.execute(post);

			// The status is captured before the body is read, so a failure while reading still
			// returns the real code in the fallback response.
			statusCode = response.getStatusLine().getStatusCode();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));
			String _response = "";
			StringBuffer sb = new StringBuffer("");
			String line = "";
			// Every line gets the platform line separator, so line endings are normalized and the
			// text always ends with one.
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			_response = sb.toString();
			// Passes the caller's original _params, not the timestamped string that was sent.
			Utils.addToZendDesk(_url, _params, post.getAllHeaders(), statusCode);

			return new WebServiceResponse(_response, statusCode);

		} catch (ClientProtocolException e) {
		} catch (IOException e) {
			System.err.println("Network I/O error - " + e);
		} catch(Exception e) {
			e.printStackTrace();
		}
		// The status is 0 if the failure came before a response arrived; otherwise it is the code
		// already read.
		return new WebServiceResponse("", statusCode);
	}

	public static final WebServiceResponse getAPIResponse(String _url) {
		int statusCode = 0;
		try {

			HttpParams params = new BasicHttpParams();
			params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
					HttpVersion.HTTP_1_1);
			HttpClient httpClient = new DefaultHttpClient(params);

			// GET requests carry no timestamp and no Authorization header.
			HttpGet get = new HttpGet(_url);

			get.setHeader("Content-Type", "application/x-www-form-urlencoded");
			get.setHeader("User-Agent", Utils.getUserAgent());
			get.setHeader("Device-Info", Utils.getDeviceInfo());

			HttpResponse response = httpClient.execute(get);

			statusCode = response.getStatusLine().getStatusCode();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));
			String _response = "";
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			_response = sb.toString();

			// "" stands in for the parameters, since a GET carries none.
			Utils.addToZendDesk(_url, "", get.getAllHeaders(), statusCode);

			return new WebServiceResponse(_response, statusCode);


		} catch (ClientProtocolException e) {
		} catch (IOException e) {
			System.err.println("Network I/O error - " + e);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return new WebServiceResponse("", statusCode);

	}
	
}
