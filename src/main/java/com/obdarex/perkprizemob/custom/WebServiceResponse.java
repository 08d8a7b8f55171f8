package com.obdarex.perkprizemob.custom;

/**
 * Body and HTTP status of one WebService call.
 */
public class WebServiceResponse {
	public String responseString;
	public int responseStatusCode;

	public WebServiceResponse(String responseString, int responseStatusCode) {
		this.responseString = responseString;
		this.responseStatusCode = responseStatusCode;
	}
}
