package com.talvetor.webservice;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Holds the one Retrofit client of the CPS localization server, made on first use. */
public class RestClient {

    /** Put your CPS server here, as you put your client uuid into ARViewManager. */
    public static final String BASE_URL = "http://localhost:8080/";
    /**
     * Made lazily under getInstance's lock, so concurrent first calls share one client.
     */
    private static RestClient instance;
    private final CPSService service;

    private RestClient() {
        // Retrofit rejects a base URL whose path lacks a trailing slash.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        service = retrofit.create(CPSService.class);
    }

    public static synchronized RestClient getInstance() {
        if (instance == null) {
            instance = new RestClient();
        }
        return instance;
    }

    public CPSService getService() {
        return service;
    }
}
