/*
 * Turns a URI string into an Intent chosen by its scheme. Most schemes, unlisted ones included,
 * become ACTION_VIEW on the URI. An sms URI also carries its number and an SMS type, while mailto
 * becomes an ACTION_SEND email with an optional subject and HTML body. A string with no scheme
 * yields null.
 */
package com.renvolia.framework.utils;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;

public class URIManager 
{
	public static Intent actionURI(String uriAsString, String optSubject, String optBody)
	{
		Uri uri = Uri.parse(uriAsString);
		
		String scheme = uri.getScheme();
		Intent intent = null;
		
		if(scheme == null)
		{
			// do nothing
		}
		else if (scheme.equals("http")) 
		{
			intent = new Intent(android.content.Intent.ACTION_VIEW, uri);	
		}
		else if (scheme.equals("rtsp")) 
		{
			intent = new Intent(android.content.Intent.ACTION_VIEW, uri);	
		}
		else if (scheme.equals("tel")) 
		{
			intent = new Intent(android.content.Intent.ACTION_VIEW, uri);	
		}
		else if (scheme.equals("sms")) 
		{
			intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
            intent.putExtra("address", uri.getEncodedSchemeSpecificPart());
            intent.setType("vnd.android-dir/mms-sms");
		}
		else if (scheme.equals("mailto")) 
		{	
			int firstColon = uriAsString.indexOf(':');
			String emailAddress = uriAsString.substring(firstColon+1);
						
			intent = new Intent(android.content.Intent.ACTION_SEND); 
			
			intent.setType("text/html");
			
			if(null != emailAddress)
				intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});
			
			if(null != optSubject)
				intent.putExtra(Intent.EXTRA_SUBJECT, optSubject); 
			
			// The body is parsed as HTML to match the text/html type set above.
			if(null != optBody)
				intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(optBody));
		}
		else
		{
			intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
		}

		return intent;
	}
}
