/*
 * Holds the activity it is constructed with, for the JavaScript bridge that page scripts reach.
 */
package com.welnetec.app;

import android.app.Activity;

/**
 * JavaScript bridge registered as "AndroidInterface"
 */
public class WebAppInterface {
    
    private final Activity activity;
    
    public WebAppInterface(Activity activity) {
        this.activity = activity;
    }
}
