package com.belvidex.OMeuGinasio.library;

public class Constants {

    // The gym server; tests point it at their stand-in's port.
    public static String BASE_URL = "http://localhost:8080/";

    // Image folders on the same server, read once with the default BASE_URL.
    public static String AMAZON_USER_IMAGES_URL_PROF = BASE_URL + "images/prof/";
    public static String AMAZON_USER_IMAGES_URL_GROUP_CLASSES = BASE_URL + "images/groupclasses/";
}
