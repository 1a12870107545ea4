/*
 * Holds one slide's image and link URLs and downloads the image in the background, reporting
 * through Observable. loadImage returns at once, and a worker thread fetches and decodes the image
 * into the cached bitmap, then notifies observers on that worker thread. Add observers before
 * calling loadImage; getBitmap stays null until the download ends.
 */
package com.renvolia.framework.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.Observable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SlideItem extends Observable 
{
	// image info
	public String imageUrl;

	// link info
	public String linkUrl;
	
	// private cached image
	private Bitmap bitmap = null;

	// errors
	public boolean imageLoadError = false;
	
	// private constants
	private static final int CONNECTION_TIMEOUT = 3000;
	/**
	 * Both timeouts are in milliseconds: the other constant bounds connecting, and this one bounds
	 * waiting for data on an open socket.
	 */
	private static final int SOCKET_TIMEOUT = 5000;
	
	public SlideItem()
	{
	}
	
	public String getImageUrl()
	{
		return imageUrl;
	}
	
	public void setImageUrl(String value)
	{
		this.imageUrl = value;
	}
	
	public void loadImage()
	{
		// Skips the download once a bitmap is cached; a failed load leaves bitmap null, so calling
		// again retries.
		if(null == this.bitmap)
		{
			loadImage(this.imageUrl);
		}
	}
	
	public String getLinkUrl()
	{
		return linkUrl;
	}
	
	public void setLinkUrl(String value)
	{
		this.linkUrl = value;
	}
	
	public Bitmap getBitmap()
	{
		return this.bitmap;
	}

	public boolean hasImageLoadError()
	{
		return this.imageLoadError;
	}
	
	private void loadImage(final String bitmapURL) 
	{
		Thread t = new Thread(new Runnable()
        {
            public void run()
            {
            	try
            	{
    				URL myFileUrl = new URL(bitmapURL);
    				HttpGet httpRequest = new HttpGet(myFileUrl.toURI());

    				HttpParams httpParameters = new BasicHttpParams();
    				HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
    				HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
    				DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters); 
    				HttpResponse response = httpclient.execute(httpRequest);

    				HttpEntity entity = response.getEntity();
    				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
    				InputStream instream = bufHttpEntity.getContent();
    				
    				// A body that is not a decodable image yields null here, yet the code still
    				// notifies without setting the error flag.
    				bitmap = BitmapFactory.decodeStream(instream);
    			}
            	catch (Exception e) 
            	{
        			Log.e("Exception [" + e + "]");
        			// On failure it returns before notifying, so observers hear nothing and must
        			// check hasImageLoadError.
        			imageLoadError = true;
        			return;
        		}
            	
            	// Observable ignores notifyObservers unless setChanged was called first.
            	setChanged();
				notifyObservers(this);
            }});
		
		t.start();
	}
	
	public void clean()
	{
	}
}
