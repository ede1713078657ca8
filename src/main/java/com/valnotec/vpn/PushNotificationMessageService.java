/*
 * Receives Firebase Cloud Messaging token refreshes and data messages for the app. A new token
 * becomes the session's default, and for a user with fetched info and an id it is registered with
 * the server and then saved through saveGcmOnServer. Data messages are acted on only for such a
 * user and are dispatched on their "title" field. An out-of-data notice becomes a system
 * notification when no activity is active, and "ping" triggers a fresh fetch of user info.
 */
package com.valnotec.vpn;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.Response;
import com.engine.core.AccountSession;
import com.engine.core.BaseApplication;
import com.engine.core.XmlNode;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PushNotificationMessageService extends FirebaseMessagingService {

	@Override
	public void onNewToken(String token) {
		Log.d("PushTokenListener", "Refreshed token: " + token);

		// Token callbacks can arrive before the application or its session exists; the token is
		// then dropped.
		if(BaseApplication.getInstance() == null || BaseApplication.getInstance().getComponent() == null) {
			return;
		}

        BaseApplication.getInstance().getComponent().setDefaultGcm(token);

		// Server registration needs fetched user info and a user id; otherwise only the local
		// default is set.
		if(BaseApplication.getInstance().getComponent().isUserInfoFetched() && BaseApplication.getInstance().getComponent().hasUserId()) {
            BaseApplication.getInstance().getComponent().setNotificationKey(null, token, new Response.Listener<XmlNode>() {
                public void onResponse(XmlNode node) {

                    // Saved only after the server accepts the key; the error listener does
                    // nothing, so a failed registration leaves it unsaved.
                    BaseApplication.getInstance().getComponent().saveGcmOnServer(token);
                }
            }, new Response.Listener<AccountSession.ApiException>() {
                public void onResponse(AccountSession.ApiException ex) {
                }
            });
        }
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		// Messages are ignored until the application, session, fetched user info and user id are
		// all present.
		if(BaseApplication.getInstance() == null) {
			return;
		}

		if(BaseApplication.getInstance().getComponent() == null) {
			return;
		}

		if(!BaseApplication.getInstance().getComponent().isUserInfoFetched()) {
			return;
		}

		if(!BaseApplication.getInstance().getComponent().hasUserId()) {
			return;
		}

		Map<String, String> data = remoteMessage.getData();
		
		String message = data.get("message");
		String title = data.get("title");

		// The title selects the action; a message without one does nothing.
		if (title == null) {
			return;
		}

		if (title.equals("VPN_OUT_OF_DATA")) {
			// When the application reports active activities, no notification is shown.
			if(BaseApplication.getInstance().hasActiveActivities()) {
				return;
			}

			showNotification("You are out of data, please subscribe to AI VPN Premium to have unlimited data."  , "Out of Data");
		}
		else if(title.equals("ping")) {
			Log.d("pushReceiver", "received push ping");
			// Refetches user info with no activity context and ignores both outcomes, so a ping
			// only refreshes session state.
			BaseApplication.getInstance().getComponent().fetchUserInfo(null, new Response.Listener<XmlNode>() {
				public void onResponse(XmlNode node) {
				}
			}, new Response.Listener<AccountSession.ApiException>() {
				public void onResponse(AccountSession.ApiException ex) {
				}
			});
			return;

		}
		else {
			Log.d("PushReceiver", "Received unknown notification - " + title);
		}
		
	}

	/**
	 * Builds an auto-cancelling notification that plays the bundled sound and opens MainActivity
	 * with CLEAR_TOP; the PendingIntent is one-shot, and fixed id 0 makes each new notice replace
	 * the last.
	 */
	private void showNotification(String message, String title) {

		Intent openIntent = new Intent(this, MainActivity.class);
		openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_ONE_SHOT);

		Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_sound);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.mipmap.ic_launcher)
		.setContentText(message)
		.setContentTitle(title)
		.setAutoCancel(true)
		.setSound(soundUri)
		.setContentIntent(contentIntent);

		NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.notify(0, mBuilder.build());
	}
	
}
