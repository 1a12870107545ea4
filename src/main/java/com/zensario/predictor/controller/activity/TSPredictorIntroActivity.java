/*
 * Shows an animated intro screen and points the framework config at a remote URL and a bundled raw
 * resource. After a two-second delay it opens the home screen if the first-run key is stored,
 * otherwise on-boarding. Either way it passes a "url" extra built from the configured predictor
 * URL and the device id.
 */
package com.zensario.predictor.controller.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zensario.predictor.Constants;
import com.zensario.predictor.R;
import com.renvolia.framework.controller.activity.IntroActivity;

public class TSPredictorIntroActivity extends IntroActivity{
	
	/*
	 * Delay before the next activity is launched
	 */
	private static final long ARTIFICIAL_PAUSE = 2000;
	
	private static final String DEFAULT_CONFIG_URL = "https://config.example/startup/predictor/android_config_pred_1_1.xml";
	private static final int DEFAULT_CONFIG_RES_ID = R.raw.android_config_pred_1_1;

    @Override
    public void onCreate(Bundle savedInstanceState){
        
        // No layout is set in this class, so the views looked up below come from the content set
        // by super.onCreate.
        super.onCreate(savedInstanceState);
        
        // The progress bar isn't needed here, so hide it
        ProgressBar progressBar = (ProgressBar)findViewById(android.R.id.progress);
        progressBar.setVisibility(View.GONE);
        
        /*
         * Image view animation
         */
        ImageView imgVwLoadingAnimation = (ImageView)findViewById(R.id.imgVwLoadingAnimation);
        // The view's background must be an AnimationDrawable, or this cast throws.
        AnimationDrawable stageAnimation = (AnimationDrawable) imgVwLoadingAnimation.getBackground();
		stageAnimation.start();
        
    }
	
	
	///////////////////////////
	// CONFIG
	///////////////////////////
	@Override
	public void initConfig(){
		
		// Super runs first, so the two assignments below replace whatever it set.
		super.initConfig();
		
		configUrl = DEFAULT_CONFIG_URL;
        configResId = DEFAULT_CONFIG_RES_ID;
		
	}
	
	
	
	///////////////////////////
    // FRAMEWORK IMPLEMENTATION
    ///////////////////////////
    @Override
    public void startMainActivity(boolean immediately){
        
        Intent mainActivityIntent = null;
        
        // Start either the home activity or on-boarding
        if(app.settings.contains(Constants.FIRST_USE_SETTING_KEY)){
        	mainActivityIntent = new Intent(thisActivity, TSPredictorHomeActivity.class);
        }else{
        	mainActivityIntent = new Intent(thisActivity, TSPredictorOnBoardingActivity.class);
        }
        
        // Get the unique device id as the user id
        String uid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Used when the config has no predictorUrl value under the urls element.
        String url = "http://www.google.co.uk";

        if (app.config.hasValue(Constants.CONFIG_URLS_ELEMENT, Constants.CONFIG_PREDICTOR_URL_ATTR)) {
            url = app.config.getValue(Constants.CONFIG_URLS_ELEMENT, Constants.CONFIG_PREDICTOR_URL_ATTR);
        }

        Bundle extras = new Bundle();
        extras.putString("url", url + uid);

        mainActivityIntent.putExtras(extras);

        final Intent launchIntent = mainActivityIntent;
        final Runnable launchRunnable = new Runnable() {
            @Override
            public void run () {
                startActivity(launchIntent);
                // Finishing removes the intro from the back stack once the next screen starts.
                finish();
            }
        };

        Handler handler = new Handler(Looper.getMainLooper());
        // Runs on the main thread after the 2000 ms pause.
        handler.postDelayed(launchRunnable, ARTIFICIAL_PAUSE);
        
    }
	
    
}
