package com.zensario.predictor.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.zensario.predictor.Constants;
import com.zensario.predictor.R;
import com.zensario.predictor.controller.fragment.TSPredictorOnBoardingFragment;
import com.renvolia.framework.controller.activity.FrameworkActivity;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Shows five on-boarding pages with arrow buttons, and records that on-boarding has been seen.
 */
public class TSPredictorOnBoardingActivity extends FrameworkActivity {
	
	// Currently selected page in the view pager
	private int currentPage = 0;
	private ViewPager viewPager;
	private ImageButton imgButLeft, imgButRight;

	/**
	 * Creates the view pager and the view pager indicator, and marks
	 * the on-boarding as seen.
	 */
    @Override
    public void onCreate(Bundle savedInstanceState){
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_tson_boarding);
        
        viewPager = (ViewPager)findViewById(R.id.viewPager);
        ViewPagerAdapter pageAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pageAdapter);
        
        // Create the view pager indicator
		CirclePageIndicator titleIndicator = (CirclePageIndicator)findViewById(R.id.tpiCircles);
		// The listener is set on the indicator rather than the pager, so the indicator can pass
		// page changes on while still tracking pages itself.
		titleIndicator.setOnPageChangeListener(onPageCangeListener);
		titleIndicator.setViewPager(viewPager);
		
		imgButLeft = (ImageButton)findViewById(R.id.imgButLeft);
		// The first page is shown at the start, so there is no earlier page and the left arrow
		// starts hidden.
		imgButLeft.setVisibility(View.INVISIBLE);
		imgButRight = (ImageButton)findViewById(R.id.imgButRight);
        
        // Add the shared preference to avoid this activity on subsequent launches
        app.settings.set(Constants.FIRST_USE_SETTING_KEY, true);
        // The flag is saved as soon as the screen opens, so leaving early still counts as having
        // seen on-boarding.
        app.settings.save();
        
    }
    
    /**
     * Method that handles the pressing of the get started button.
     * The method starts the main activity and finished this activity
     * @param v the view
     */
    public void goToApp(View v){
    	
    	Intent intent = new Intent(this, TSPredictorHomeActivity.class);

        String uid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // This URL building matches the intro activity, and the two must be kept in step.
        String url = "http://www.google.co.uk";

        if (app.config.hasValue(Constants.CONFIG_URLS_ELEMENT, Constants.CONFIG_PREDICTOR_URL_ATTR)) {
            url = app.config.getValue(Constants.CONFIG_URLS_ELEMENT, Constants.CONFIG_PREDICTOR_URL_ATTR);
        }

        Bundle extras = new Bundle();
        // The id is appended directly to the URL, in the same way as in the intro activity.
        extras.putString("url", url + uid);

        intent.putExtras(extras);
        startActivity(intent);
        finish();
    	
    }
    

    
    /**
     * The view pager adapter deals with the management of the pages in the view pager
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
    	
    	// Layout identifiers of the fragments which make up the pages in the view pager
		int[] layoutResources = new int[]{	R.layout.fragment_tpon_boarding_0,
											R.layout.fragment_tpon_boarding_1,
											R.layout.fragment_tpon_boarding_2,
											R.layout.fragment_tpon_boarding_3,
											R.layout.fragment_tpon_boarding_4							};
		
    	// The number of pages in the view pager
		public static final int PAGE_COUNT = 5;

		/**
		 * FragmentPagerAdapter keeps the created fragments in memory, which suits this small,
		 * fixed set of pages.
		 */
		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Returns the number of pages in the view pager
		 */
		@Override
		public int getCount() {
			// This count must equal the length of layoutResources, or getItem goes past the end of
			// the array.
			return PAGE_COUNT;
		}

		/**
		 * Creates the fragment for the given page, passing the identifier
		 * of the corresponding layout via the newInstance static method.
		 * 
		 * @return a TSPredictorOnBoardingFragment
		 */
		@Override
		public Fragment getItem(int position) {
			// The position runs from 0 to PAGE_COUNT - 1 and is used directly as the array index.
			TSPredictorOnBoardingFragment fragment = TSPredictorOnBoardingFragment.newInstance(layoutResources[position]);
			return fragment;
		}
		
    }
	
	/**
     * An anonymous inner object listener that responds to the user changing the current page of the view pager.
     * onPageSelected is the only method used here.
     */
    private ViewPager.OnPageChangeListener onPageCangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		/**
		 * When a page is selected, the navigation arrows are shown or hidden
		 * according to its position.
		 */
		@Override
		public void onPageSelected(int page) {
			
			// Update the current page
			currentPage = page;
			
			// With only one page, the first branch applies and the right arrow is still shown.
			if (currentPage == 0){
				// If the page is 0 only show the right nav arrow
				imgButLeft.setVisibility(View.INVISIBLE);
				imgButRight.setVisibility(View.VISIBLE);
			}else if (currentPage == ViewPagerAdapter.PAGE_COUNT - 1){
				// If the page is the final page only show the left nav arrow
				imgButRight.setVisibility(View.INVISIBLE);
				imgButLeft.setVisibility(View.VISIBLE);
			}else{
				// Show both arrows
				imgButRight.setVisibility(View.VISIBLE);
				imgButLeft.setVisibility(View.VISIBLE);
			}
			
		}
    	
    };
    
    public void previous(View v){
		// The move only happens if the page is not the first one, so the first page cannot go
		// back.
		if (currentPage - 1 >= 0){
			viewPager.setCurrentItem(currentPage - 1, true);
		}
	}
	
	public void next(View v){
		// The move only happens if the page is not the last one, so the last page cannot go
		// forward.
		if (currentPage + 1 < ViewPagerAdapter.PAGE_COUNT){
			viewPager.setCurrentItem(currentPage + 1, true);
		}
	}
	
}
