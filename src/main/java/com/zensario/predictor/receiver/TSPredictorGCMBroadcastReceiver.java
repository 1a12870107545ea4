package com.zensario.predictor.receiver;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zensario.predictor.R;

/**
 * Turns incoming GCM data messages into one notification; each new message replaces the previous
 * one.
 */
public class TSPredictorGCMBroadcastReceiver extends BroadcastReceiver{
	
	private static final String TAG = TSPredictorGCMBroadcastReceiver.class.getSimpleName();
    
    /**
     * A fixed id means repeated notify calls replace the notification rather than stacking up.
     */
    private static final int GCM_NOTIFICATION_ID = 1234;
    
    private Context ctx;
    private PendingIntent contentIntent;
    private Intent notificationIntent;
    private NotificationManager notificationManager;
	
    /** GCM messages are received here */
    @Override
    public void onReceive(Context context, Intent intent){
    	Log.e(TAG, "onReceive()");
    	
    	GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
    	// The context is kept in a field for createNotification, and is only valid during this
    	// onReceive call.
    	ctx = context;
    	// The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
    	String messageType = gcm.getMessageType(intent);
    	
    	if(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)){
    		Log.e(TAG, "Error: " + intent.getExtras().toString());
    	}else if(GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)){
    		Log.e(TAG, "Deleted: " + intent.getExtras().toString());
    	}else{
            
    		// getExtras() may be null for an intent that has no extras, and then each of these
    		// lookups throws.
    		String gcmMessageId = intent.getExtras().getString("id");
            String gcmMessageTitle = intent.getExtras().getString("contentTitle");
            String gcmMessageTicker = intent.getExtras().getString("tickerText");
    		String gcmMessageMessage = intent.getExtras().getString("message");


            String gcmMessageMatchId = intent.getExtras().getString("matchId");

    		Log.e(TAG, "id: "+gcmMessageId);
    		Log.e(TAG, "title: "+gcmMessageTitle);
            Log.e(TAG, "ticker: "+gcmMessageTicker);
    		Log.e(TAG, "message: "+gcmMessageMessage);
            Log.e(TAG, "matchId: "+gcmMessageMatchId);
    		
    		// Create the notification
    		if(gcmMessageTitle != null || gcmMessageTicker != null || gcmMessageMessage != null || gcmMessageMatchId != null){

                // Use default values
            	createNotification(	GCM_NOTIFICATION_ID,
                					gcmMessageTicker != null ?
                    				gcmMessageTicker : ctx.getString(R.string.alerts_notification_ticker_text),
                					gcmMessageTitle != null ?
                							gcmMessageTitle : ctx.getString(R.string.alerts_notification_title_text),
         							gcmMessageMessage != null ?
                    				gcmMessageMessage : "No message",
         							gcmMessageMatchId);

            }
            
    	}
    	
    	// The result code is set whatever the message type turned out to be.
    	setResultCode(Activity.RESULT_OK);
    }
    
    /**
     * Constructs the notification and configures the pending intent.
     * 
     * The compat notification builder is used to create the notification; on versions before
     * API 11 the content view and flags are set on the built notification directly.
     * 
     * @param notificationId the id under which the notification is posted
     * @see android.app.NotificationManager#notify(int, Notification) (int notificationId, @see android.app.Notification)
     * @see android.app.NotificationManager#cancelAll()
     */
    private void createNotification(int notificationId, String tickerText, String titleText, String messageText, String matchId){
    	
    	// Make sure that all the previous notifications have been cancelled
        String ns = Context.NOTIFICATION_SERVICE;
        notificationManager = (NotificationManager) ctx.getSystemService(ns);
        // Cancelling every notification from this app means only the latest message stays visible.
        notificationManager.cancelAll();
        
        // Set up the RemoteViews for the case of SDK >= 3.0
        RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(), R.layout.alert_notification);
        remoteViews.setTextViewText(R.id.notification_title, titleText);
        remoteViews.setTextViewText(R.id.notification_text, messageText);
        
        // getLaunchIntentForPackage may return null, for example when the app has no launcher
        // activity.
        notificationIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        notificationIntent.putExtra("title", titleText);
        notificationIntent.putExtra("message", messageText);
        notificationIntent.putExtra("matchId", matchId);
        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
        // makes the app start fresh.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 combined with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
        // its extras with the newest message.
        contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        long when = System.currentTimeMillis();
        
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(ctx);
        nBuilder.setContentIntent(contentIntent);
        nBuilder.setSmallIcon(R.drawable.status);
        nBuilder.setAutoCancel(true);
        nBuilder.setOngoing(false);
        nBuilder.setWhen(when);
        
        // Notify - use the notification manager
        Notification notification = null;
        
        // Android versions with the builder have the build method
        if(Build.VERSION.SDK_INT >= 11){
        	// On API 11 and above, the custom view is given to the builder before build() is
        	// called.
        	nBuilder.setContent(remoteViews);
        	notification = nBuilder.build();
        }else{
        	notification = nBuilder.build();
	        notification.contentView = remoteViews;
	        
	        // The notification still cancels itself when touched.
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }

        notificationManager.notify(notificationId, notification);
        
    }

}
