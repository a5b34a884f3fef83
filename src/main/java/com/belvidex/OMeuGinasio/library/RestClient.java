/*
 * Sends HTTP requests through one static loopj client. Before each request it sets the
 * Authorization header from the static currentToken, so every request carries whatever token
 * callers stored there beforehand. get prefixes Constants.BASE_URL, while postJson takes its base
 * URL from the caller and sends the entity as application/json.
 */
package com.belvidex.OMeuGinasio.library;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.entity.StringEntity;

/**
 * One shared loopj client. The token goes with every request as the header
 * "Authorization: Bearer <currentToken>".
 */
public class RestClient {

    /**
     * Callers assign this before a request; setToken reads it at the moment of each call.
     */
    public static String currentToken = "";

    private static final AsyncHttpClient client = new AsyncHttpClient();

    private static void setToken() {
        client.addHeader("Authorization", "Bearer " + currentToken);
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        setToken();
        client.get(Constants.BASE_URL + url, params, responseHandler);
    }

    public static void postJson(Context context, String baseUrl, String url, StringEntity entity, AsyncHttpResponseHandler responseHandler) {
        setToken();
        client.post(context, baseUrl + url, entity, "application/json", responseHandler);
    }
}
