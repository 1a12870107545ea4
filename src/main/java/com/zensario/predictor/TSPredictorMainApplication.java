/*
 * Sets the HTTP basic auth username and password for every URL, then lets the framework
 * initialise.
 */
package com.zensario.predictor;

import com.renvolia.framework.controller.MainApplication;

public class TSPredictorMainApplication extends MainApplication {
	
	/////////////////////////////
    // APPLICATION
    /////////////////////////////
    @Override
    public void initFramework(FrameworkInitialisedListener listener){
        
    	// Setup basic HTTP authentication for all urls
        httpBasicAuthUsername = "YOUR_BASIC_AUTH_USERNAME";
        httpBasicAuthPassword = "YOUR_BASIC_AUTH_PASSWORD";
        
        // The credentials are assigned before this call, so they are already set when the
        // framework initialises.
        super.initFramework(listener);
        
    }

}
