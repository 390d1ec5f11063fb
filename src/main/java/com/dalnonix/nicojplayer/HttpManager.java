/*
 * The single point through which Apache HttpClient requests are executed. It adds nothing to
 * execute and passes its exceptions on to the caller.
 */
package com.dalnonix.nicojplayer;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpManager {

	public static HttpResponse executeWrapper(DefaultHttpClient httpClient, HttpUriRequest httpRequest) throws ClientProtocolException, IOException {
		return httpClient.execute(httpRequest);
	}
}
