/*
 * Keys shared across the app: a first-run preference flag and the config names for the predictor
 * URL.
 */
package com.zensario.predictor;

public class Constants {

	// Shared preferences keys
    public static final String FIRST_USE_SETTING_KEY = "first_run";
    
    // Config
    public static final String CONFIG_URLS_ELEMENT = "urls";
    public static final String CONFIG_PREDICTOR_URL_ATTR = "predictorUrl";
    
}
