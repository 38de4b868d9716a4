package com.nortarel.app.Http;

import retrofit2.Retrofit;

/**
 * Builds the Retrofit behind BaseApiInterface. The server's address is a setting: the system
 * property "api.base.url" (it must end with '/'), by default the API on this machine. Screens
 * create their interface in field initialisers, so the property is read on every call and the
 * Retrofit is rebuilt when it has changed.
 */
public class BaseApiClient {
    private static final String BASE_URL_PROPERTY = "api.base.url";
    private static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080/";

    private static Retrofit retrofit;
    private static String baseUrl;

    public static synchronized Retrofit getBaseClient() {
        String url = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        if (retrofit == null || !url.equals(baseUrl)) {
            baseUrl = url;
            retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .build();
        }
        return retrofit;
    }
}
