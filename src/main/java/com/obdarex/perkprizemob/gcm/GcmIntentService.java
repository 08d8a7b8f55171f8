/*
 * Turns incoming push-messaging intents into system notifications. onHandleIntent sorts each
 * intent by message type. Send errors and deleted-message reports become a text handed to
 * sendNotification, while ordinary messages go through parseNotification, which copies the known
 * payload keys out of the Bundle. sendNotification maps a numeric code in the message text to an
 * in-app link, wraps it in an intent for MainActivity and posts the notification.
 */
package com.obdarex.perkprizemob.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.obdarex.perkprizemob.MainActivity;
import com.obdarex.perkprizemob.aphone.R;

public class GcmIntentService extends IntentService
{
	public static final String TAG = "GCM Perk-Screen";

	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	public GcmIntentService()
	{
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// An intent with no extras posts nothing but still reaches completeWakefulIntent below.
		if (!extras.isEmpty())
		{ // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type; any message types not
			 * handled here are ignored.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType))
			{
				// The description fills the msg slot and leaves title and content empty, and
				// sendNotification still scans it for codes.
				sendNotification("", "", "",
						"Send error: " + extras.toString(), "", "");
			}
			else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType))
			{
				sendNotification("", "", "",
						"Deleted messages on server: " + extras.toString(), "", "");
			}
			else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType))
			{
				// Post notification of received message.
				parseNotification(extras);
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Reads only six known keys; any that are absent stay empty strings.
	 */
	private void parseNotification(Bundle bundle)
	{
		try
		{
			String url = "";
			String tickerText = "", contentTitle = "", alert = "";
			String device_id = "", notification_id = "";

			// Keys match case-insensitively and a later match overwrites an earlier one; a null
			// value throws, and the empty catch then drops the whole notification.
			for (String key : bundle.keySet())
			{
				if (key.equalsIgnoreCase("notification_id"))
				{
					notification_id = bundle.get(key).toString();
				}
				else if (key.equalsIgnoreCase("URL"))
				{
					// The URL value becomes msg, the text that sendNotification reads codes from.
					url = bundle.get(key).toString();
				}
				else if (key.equalsIgnoreCase("device_id"))
				{
					device_id = bundle.get(key).toString();
				}
				else if (key.equalsIgnoreCase("alert"))
				{
					alert = bundle.get(key).toString();
				}
				else if (key.equalsIgnoreCase("contentTitle"))
				{
					contentTitle = bundle.get(key).toString();
				}
				else if (key.equalsIgnoreCase("tickerText"))
				{
					tickerText = bundle.get(key).toString();
				}
			}

			sendNotification(tickerText, contentTitle, alert, url, device_id,
					notification_id);
		}
		catch (Exception ex)
		{
		}
	}

	// Put the message into a notification and post it.
	private void sendNotification(String tickerText, String contentTitle,
			String content, String msg, String device_id,
			String notification_id)
	{
		try
		{
			mNotificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent notificationIntent = new Intent(this,
					MainActivity.class);
			notificationIntent.putExtra("notification", msg);

			// Map the message code prefix to an in-app deep link.
			String url= "";
			if(msg.contains("11:"))
				url = msg.replaceAll("11:", "perkprizemob://page:oneup");
			else if(msg.contains("10:"))
				url = msg.replaceAll("10:", "perkprizemob://page:buytokens");
			else if(msg.contains("9:"))
				url = msg.replaceAll("9:", "perkprizemob://page:earnpoints");
			else if(msg.contains("8:"))
				url = msg.replaceAll("8:", "perkprizemob://page:earntokens");
			else if(msg.contains("7:"))
				url = msg.replaceAll("7:", "perkprizemob://url:");
			else if(msg.contains("6:"))
				url = "perkprizemob://page:invite";
			else if(msg.contains("5:"))
				if(msg.replaceAll("5:", "").trim().length() > 0)
					url = "perkprizemob://page:sweepstakes";
				else
					url = "perkprizemob://page:sweepstakes";
			else if(msg.contains("4:"))
				if(msg.replaceAll("4:", "").trim().length() > 0)
					url = "perkprizemob://page:rewards";
				else
					url = "perkprizemob://page:rewards";
			else if(msg.contains("3:"))
				if(msg.replaceAll("3:", "").trim().length() > 0)
					url = "perkprizemob://page:giftcards";
				else
					url = "perkprizemob://page:giftcards";
			else if(msg.contains("2:"))
				url =  "perkprizemob://page:mybid";
			else if(msg.contains("1:"))
			{
				// Any text after 1: becomes a suffix of the allbids link; with none the bare link
				// is used.
				url = msg.replaceAll("1:", "").trim();
				if(url.length() > 0)
				url =  "perkprizemob://page:allbids:" + url;
				else
					url =  "perkprizemob://page:allbids";
			}
			
			
			// When no code is found url stays empty and the intent carries an empty Uri.
			notificationIntent.setData(Uri.parse(url));
			notificationIntent.putExtra("notification_id", notification_id);
			notificationIntent.putExtra("device_id", device_id);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with FLAG_CANCEL_CURRENT replaces the pending intent of any earlier
			// notification, so only the newest one carries live extras; FLAG_ONE_SHOT lets it fire
			// once.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT
							| PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
			NotificationCompat.Builder mBuilder;
			// Only API level 21 exactly gets the alternate small icon; the two builders are
			// otherwise identical.
			if (Build.VERSION.SDK_INT==Build.VERSION_CODES.LOLLIPOP) {
				mBuilder= new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.ic_stat_notify_lolipop)
						.setContentTitle(contentTitle).setTicker(tickerText)
						.setWhen(System.currentTimeMillis())
						.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
						.setAutoCancel(true)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(content))
						.setContentText(content);
			}else{
				mBuilder=new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.ic_stat_notify).setContentTitle(contentTitle)
						.setTicker(tickerText).setWhen(System.currentTimeMillis())
						.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
						.setAutoCancel(true).setStyle(new NotificationCompat.BigTextStyle().bigText(content))
						.setContentText(content);
			}
			mBuilder.setContentIntent(contentIntent);
			// Messages that contain 6: or are empty are built but never shown; id 0 makes each
			// shown notification replace the previous one.
			if (!msg.contains("6:") && !msg.isEmpty())
				mNotificationManager.notify(0, mBuilder.build());
		}
		catch (Exception ex)
		{
		}
	}

}
