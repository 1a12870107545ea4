package com.zensario.predictor.controller.activity;

import com.renvolia.framework.controller.activity.WebPageActivity;

/**
 * The app's home: shows the page of its "url" extra, as the framework's web page activity does.
 */
public class TSPredictorHomeActivity extends WebPageActivity {
}
