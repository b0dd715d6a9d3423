/*
 * Posts a status-bar notification for incoming push events and routes a tap on it to the right
 * screen. The alert allowance that PushPluginController gives each event decides whether the
 * device vibrates or also plays a sound. A single instance is created by init and receives events
 * through the IEventListener methods. Each event is posted to a main-looper Handler as a
 * RingNotifier, which edits one cached Notification and posts it under NOTIFICATION_ID. Status
 * updates and event removals later cancel that notification. The static
 * latestEventID/latestServiceID and the notificationState field are shared between RingNotifier,
 * the status callbacks and the click receiver. shutDown unregisters the receivers and clears the
 * instance, so init must be called again before further use.
 */
package com.valtevo.me.client_modules.android.gui_client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.DetailScreen;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.ValtevoAutonavi;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.service.Logger;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginStatus;
import com.valtevo.me.client_modules.shared.gui.IPluginStatusListener;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.shared.events.AContentSnippet;
import com.valtevo.me.shared.events.TextContentSnippet;

public class Notificator extends BroadcastReceiver implements
		IPluginStatusListener, IEventListener, MediaPlayer.OnErrorListener {

	/**
	 * States of the NOTIFICATION_ID slot, kept in notificationState: nothing shown, the
	 * still-running notice, or an event alert.
	 */
	private static final byte NOTIFICATION_STATE_NOT_SHOWN = 0;
	private static final byte NOTIFICATION_STATE_STILL_RUNNING = 1;
	private static final byte NOTIFICATION_STATE_EVENT = 2;

	/**
	 * Overwritten in the constructor with the application's package name, so this literal only
	 * holds before the first init; the registered click receiver and RingNotifier's PendingIntent
	 * both read the current value, so they always match.
	 */
	public static String BROADCAST_NAME = "com.valtevo.me.client_modules_x.NOTIFICATION_CLICK";
	/**
	 * Set by init and cleared by hideAllNotifications (and so by shutDown).
	 */
	private static Notificator instance;

	private NotificationBroadcastReceiver notificationBroadcastReceiver;
	private MediaPlayer mediaPlayer;

	/**
	 * Written by RingNotifier on the main thread and reset to NOT_SHOWN by the click receiver,
	 * because FLAG_AUTO_CANCEL removes the notification on tap.
	 */
	private byte notificationState;
	private boolean shuttingDown;
	private Context context;

	/**
	 * Reference count of incoming-call notifications; stopIncomingCallNotification clamps it at
	 * zero.
	 */
	private int calls;

	private NotificationManager notificationManager;
	/**
	 * One Notification object reused for every event post; RingNotifier mutates it per event and resets
	 * sound, flags and vibrate afterwards so the next post does not inherit them.
	 */
	private Notification notification;
	/** the still-running notice as the constructor builds it, apart from the one RingNotifier edits */
	private Notification stillRunningNotification;

	private int NOTIFICATION_ID = 125;

	private int CALL_NOTIFICATION_ID = 555;

	/**
	 * Bound to the context's main looper, so RingNotifier work (MediaPlayer, NotificationManager)
	 * runs on the main thread whatever thread delivers the event.
	 */
	private Handler handler;

	private static final long[] vibrationPattern = new long[] { 0, 50, 100, 50 };
	private static final long[] vibrationOffPattern = new long[3];

	/**
	 * Identify the last event that passed the allowance check. Their initial values fail the test
	 * in NotificationBroadcastReceiver, so a tap before any event opens ValtevoAutonavi.
	 */
	private static String latestEventID = "";
	private static long latestServiceID = -1;

	/**
	 * Starts true and gates the still-running notice in receiveStatusUpdate.
	 */
	private boolean screenIsOn = true;


	/* ------------------------------------------------------------------------
	 * Initializers:
	 * ---------------------------------------------------------------------- */
	private Notificator(Context context) {
		// Two receivers are registered here; shutDown unregisters them under the same
		// ALLOW_NOTIFICATIONS condition.
		notificationBroadcastReceiver = new NotificationBroadcastReceiver();
		notificationState = NOTIFICATION_STATE_NOT_SHOWN;
		shuttingDown = false;
		calls = 0;
		this.context = context;
		handler = new Handler(context.getMainLooper());

		// A package named p yields the action p.NOTIFICATION_CLICK, so the broadcast stays inside
		// this application's namespace.
		BROADCAST_NAME = context.getApplicationContext().getPackageName()
		+ ".NOTIFICATION_CLICK";
		if(PluginOptions.ALLOW_NOTIFICATIONS) {
			context.registerReceiver(notificationBroadcastReceiver, new IntentFilter(
					BROADCAST_NAME));
		}

		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Screen off/on
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		// Registers this object for screen on/off broadcasts.
		context.registerReceiver(this, filter);

		// -------------------------------------------
		// Prepare and cache persistent stillRunning-notification
		// -------------------------------------------
		notification = new Notification(ResourceTranslator.getDrawableId("aq_icon_con"),
				String.format(ResourceTranslator.getString(context,
						"notification_running_in_background"),
						ValtevoApplication.getAppName()),
						System.currentTimeMillis());
		/*
		 * Normale Notifications: flags = 0 FLAG_ONGOING_EVENT: flags = 2
		 * FLAG_INSISTENT: flags = 4 FLAG_AUTO_CANCEL: flags = 16
		 * FLAG_NO_CLEAR: flags = 32
		 */
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.ledOnMS = 500;
		notification.ledOffMS = 3000;
		notification.ledARGB = 0xFFFF6600;

		RemoteViews rv = null;
		try {
			// The RemoteViews package is taken from the package of the application's generated R
			// class, located by name through getPathToR.
			rv = new RemoteViews(Class.forName(getPathToR()).getPackage()
					.getName(), ResourceTranslator.getLayoutId("aq_notification"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		rv.setTextViewText(ResourceTranslator.getWidgetId("notification_headline"),
				String.format(ResourceTranslator.getString(context,
						"notification_client_is_active"),
						ValtevoApplication.getAppName()));

		rv.setTextViewText(ResourceTranslator.getWidgetId("notification_description"),
		"");
		notification.contentView = rv;

		// Until an event is posted, tapping this notification opens ValtevoAutonavi directly;
		// RingNotifier later replaces contentIntent with the click broadcast.
		Intent restartIntent = new Intent(context, ValtevoAutonavi.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent restartPI = PendingIntent.getActivity(context, 0,
				restartIntent, 0);

		notification.contentIntent = restartPI;
		stillRunningNotification = notification.clone();
	}

	/**
	 * MediaPlayer.create returns null on failure, so up to ten attempts are made. If all fail, or
	 * configuring the player throws, mediaPlayer stays null. RingNotifier then skips the sound and
	 * retries creation on the next event.
	 */
	private void initMediaPlayer() {
		MediaPlayer nuMp = null;
		for(int i = 0; i < 10 && nuMp == null; i++) {
		nuMp = MediaPlayer.create(context
				, ResourceTranslator.getRawId("aq_notification_sound"));
		}

		if(nuMp == null) {
			Logger.log("[Notificator] Creation of mediaplayer failed. aborted.", "ve");
			return;
		}
		try {
			nuMp.setLooping(false);
			// Registered so that onError releases a failing player and clears the field.
			nuMp.setOnErrorListener(this);
		} catch (Exception e) {
			try {
				nuMp.release();
			} catch (Exception eI) {

			}
			return;
		}
		mediaPlayer = nuMp;
	}

	@Override
	public void receiveStatusUpdate(IPluginStatus newStatus) {
		// The still-running notice needs an empty slot, screen on, sleep mode and at least one
		// active standby service. It is cancelled once sleep mode ends.
		if (notificationState == NOTIFICATION_STATE_NOT_SHOWN && screenIsOn
				&& newStatus.isInSleepMode()
				&& newStatus.getActiveStandbyServices() > 0) {
			showStillRunningNotification(newStatus.getActiveStandbyServices());
		} else if (notificationState == NOTIFICATION_STATE_STILL_RUNNING
				&& !newStatus.isInSleepMode()) {
			notificationManager.cancel(NOTIFICATION_ID);
			notificationState = NOTIFICATION_STATE_NOT_SHOWN;
		}
		// While sleeping and hibernating, an event alert is cancelled unless the service behind
		// latestServiceID, or its outermost bundle, is still active.
		if (notificationState == NOTIFICATION_STATE_EVENT
				&& newStatus.isInSleepMode() && newStatus.isHibernating()) {
			if (notifiedServiceIsActive()) {
				// Event stays shown!
			}
			else {
				notificationManager.cancel(NOTIFICATION_ID);
				notificationState = NOTIFICATION_STATE_NOT_SHOWN;
			}
		}
	}

	private boolean notifiedServiceIsActive() {
		// Assumes the controller returns a service for latestServiceID, since the loop
		// dereferences it immediately. The state of the outermost bundle decides: for example, a
		// service inside a bundle in state 3 counts as active, while state 2 or 0 does not.
		IService s = PushPluginController.instance().getServiceToId(
				latestServiceID);
		// walk up to the outermost bundle
		while (s.getBundle() != null) {
			s = s.getBundle();
		}
		return s.getServiceState() >= 3 ||
				s.getServiceState() == 1;
	}

	private void showStillRunningNotification(int activeServices) {
		notificationManager.notify(NOTIFICATION_ID, stillRunningNotification);
		notificationState = NOTIFICATION_STATE_STILL_RUNNING;
	}

	@Override
	public void handleEventChanged(IPushEvent changedEvent,
			IService inChildService, byte changeType) {
		// A changed event goes through the same path as a new one, so it can alert again under the
		// same allowance rules.
		handleNewEvent(changedEvent, inChildService);
	}

	@Override
	public void handleEventRemoved(IPushEvent removed, IService inChildService) {
		// Acts only when the alert on screen belongs to the removed event. In sleep mode the slot
		// falls back to the still-running notice; otherwise it is cleared.
		if (notificationState == NOTIFICATION_STATE_EVENT
				&& removed.getID().equals(latestEventID)) {
			IPluginStatus status = PushPluginController.instance()
					.getCurrentStatus();
			if (status.isInSleepMode()) {
				showStillRunningNotification(status.getActiveStandbyServices());
			} else {
				notificationManager.cancel(NOTIFICATION_ID);
				notificationState = NOTIFICATION_STATE_NOT_SHOWN;
			}
		}
	}

	@Override
	public void handleNewEvent(IPushEvent newEvent, IService inChildService) {
		// Posting defers the work to the main thread. Callers therefore return before
		// notificationState reflects this event.
		handler.post(new RingNotifier(newEvent, inChildService));
	}

	private String getPathToR() {
		return context.getApplicationContext().getPackageName() + ".R";
	}

	public void hideAllNotifications() {
		// Cancels both known IDs, then everything else this app posted. Clearing instance makes
		// the next init build a fresh Notificator.
		notificationManager.cancel(NOTIFICATION_ID);
		notificationManager.cancel(CALL_NOTIFICATION_ID);

		notificationManager.cancelAll();
		instance = null;
	}

	/**
	 * Lazy singleton: once an instance exists, later calls ignore their context argument.
	 */
	public static Notificator init(Context context) {
		if (instance == null) {
			instance = new Notificator(context);
		}

		return instance;
	}

	/**
	 * Returns null before init and after hideAllNotifications.
	 */
	public static Notificator instance() {

		return instance;
	}

	public synchronized void shutDown() {
		// Set first so that RingNotifier runs already queued on the handler no longer post.
		shuttingDown = true;
		context.unregisterReceiver(this);
		if(PluginOptions.ALLOW_NOTIFICATIONS) {
			context.unregisterReceiver(notificationBroadcastReceiver);
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		hideAllNotifications();
	}

	public synchronized void startIncomingCallNotification() {
		// Counted so that overlapping calls share one notification. For example, two starts then
		// one stop leave calls at 1 and the notification stays; the second stop brings it to 0 and
		// cancels CALL_NOTIFICATION_ID.
		calls++;
	}

	public synchronized void stopIncomingCallNotification() {
		calls--;
		if (calls <= 0) {
			calls = 0;
			notificationManager.cancel(CALL_NOTIFICATION_ID);
		}
	}


	/**
	 * Receives the BROADCAST_NAME intent sent when an event notification is tapped.
	 */
	private class NotificationBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context c, Intent intent) {

			Intent startIntent;
			notificationState = NOTIFICATION_STATE_NOT_SHOWN;

			// Opens the DetailScreen for the latest event only when both IDs were set; otherwise
			// it opens the overview screen.
			if(latestServiceID >= 0 && latestEventID.length() >= 1) {
				startIntent = new Intent(c, DetailScreen.class);
				startIntent.putExtra("serviceId", latestServiceID);
				startIntent.putExtra("startEvent", latestEventID);
			} else {
				startIntent = new Intent(c, ValtevoAutonavi.class);
			}

			// Existing activities are closed first, so NEW_TASK|CLEAR_TOP starts the target on a
			// fresh stack.
			ValtevoActivity.closeAllActivities();

			startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			c.startActivity(startIntent);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Releases the failing player and drops the field only if it is the current one, so
		// initMediaPlayer builds a new one next time. Returning true marks the error as handled,
		// so MediaPlayer does not go on to call its completion listener.
		mp.stop();
		try {
			mp.release();
			if(mp == mediaPlayer) {
				mediaPlayer = null;
			}
		} catch (Exception e) {

		}

		return true;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

	}

	/**
	 * Runs on the handler's thread and turns one event into one alert, using the cached
	 * notification.
	 */
	private class RingNotifier implements Runnable {


		private final IPushEvent newEvent;
		private final IService inChildService;


		public RingNotifier(IPushEvent newEvent, IService inChildService) {
			this.newEvent = newEvent;
			this.inChildService = inChildService;
		}

		@Override
		public void run() {
			// An allowance of 0 or 1 ends here, before the latest IDs change, so a tap still leads
			// to the previous event. A value of 2 vibrates only; 3 or more also plays the sound.
			// For example, 3 gives playSound true and sets the vibration pattern.
			byte allowance = PushPluginController.instance()
			.getMaximumAlertAllowance(newEvent);
			if (allowance == 0 ||
					allowance == 1) {
				return;
			}

			latestServiceID = newEvent.getSubscriptionId();
			latestEventID = newEvent.getID();

			String nuTickerText = PushPluginController.instance()
					.getNotificationString(newEvent, inChildService);

			int nuFlags = Notification.FLAG_AUTO_CANCEL;

			boolean playSound = false;

			byte notificationNow = 0;
			if (allowance >= 3) {
				playSound = true;
				notificationNow = 3;
			}

			if (allowance >= 2) {
				// vibrate
				notification.vibrate = vibrationPattern;
				notificationNow = (byte) Math.max(notificationNow, 2);
			}

			if (allowance >= 2) {
				// The player is created lazily on the first alert that needs it, and again after
				// onError cleared it.
				if(mediaPlayer == null) {
					initMediaPlayer();
				}
				if (playSound && mediaPlayer != null) {
					// A sound already playing is not restarted, so events arriving close together
					// do not cut each other off. If start fails because the player is not
					// prepared, it is stopped, prepared and started again, and any further failure
					// is ignored.
					if(!mediaPlayer.isPlaying()) {
						try {
							mediaPlayer.start();
						} catch (IllegalStateException e) { // if not prepared
							mediaPlayer.stop();
							try {
								mediaPlayer.prepare();
								mediaPlayer.start();
							} catch (Exception eI) { }
						}
					}
				}

				notification.tickerText = nuTickerText;

				RemoteViews cv = null;
				try {
					// A fresh RemoteViews is built for each event; its headline reads "(time)
					// headline", using the event's reception time.
					cv = new RemoteViews(Class.forName(getPathToR()).getPackage()
							.getName(), ResourceTranslator.getLayoutId("aq_notification"));
					cv.setTextViewText(ResourceTranslator.getWidgetId("notification_headline"),
							"(" + Utilities.dateToTime(newEvent.getReceptionDate()) + ") "
									+ newEvent.getHeadline());


					AContentSnippet snippet = newEvent.getContentSnippet();

					// Snippet types 0 and 1 are cast to TextContentSnippet for the description
					// line; other types blank it. With no snippet, the description keeps the
					// layout's default.
					if (snippet != null) {

						int snippetType = snippet.getContentSnippetType();

						// types 0 and 1 carry text
						if (snippetType == 0
		                		|| snippetType == 1) {
		                	TextContentSnippet s = (TextContentSnippet) snippet;
		                	cv.setTextViewText(ResourceTranslator.getWidgetId("notification_description"),
		                			s.getText());
		                } else {
		                	cv.setTextViewText(ResourceTranslator.getWidgetId("notification_description"),
				                	"");
		                }
					}

					notification.contentView = cv;

				} catch (ClassNotFoundException e) {
					Log.e("[Notificator]",
							"ClassNotFoundException when trying to create new RemoteViews!");
				}

				notification.flags = nuFlags;

				notification.icon = ResourceTranslator.getDrawableId("aq_icon_con_new");
				// The tap now sends the click broadcast instead of launching an activity, so
				// NotificationBroadcastReceiver can choose the screen from the latest IDs.
				Intent broadCast = new Intent(BROADCAST_NAME);
				PendingIntent p = PendingIntent.getBroadcast(context.getApplicationContext(), 0, broadCast, 0);
				notification.contentIntent = p;

				// notificationState becomes EVENT only when the notification was actually posted.
				if(PluginOptions.ALLOW_NOTIFICATIONS
						&& !shuttingDown) {
					notificationManager.notify(NOTIFICATION_ID, notification);
					notificationState = NOTIFICATION_STATE_EVENT;
				}

				// Resets the shared object so a later post does not repeat this event's vibration
				// or sound.
				notification.sound = null;
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				notification.vibrate = vibrationOffPattern;

			}
		}
	}


	@Override
	public void handleBulkEventChange(IService inChildService,
			IPushEvent[] removedEvents, IPushEvent[] newEvents) {
		// Empty or null batches produce no alert and also skip processing of removedEvents.
		if(newEvents == null || newEvents.length <= 0) return;

		IPushEvent toNotify = newEvents[0];
		int currentUrgency, previousMaxUrgency = 0, i = 0;

		IPluginController ppc = PushPluginController.instance();
		// Keeps the first event with the strictly highest allowance. For example, allowances [2,
		// 3, 3] select index 1; if every allowance is 0, newEvents[0] is kept.
		for(i = 0; i < newEvents.length; i++) {
			 currentUrgency = ppc.getMaximumAlertAllowance(newEvents[i]);
			 if(currentUrgency > previousMaxUrgency) {
				 previousMaxUrgency = currentUrgency;
				 toNotify = newEvents[i];
			 }
		}

		if(shuttingDown) {
			return;
		}

		// toNotify contains now the event with the highest urgency
		handleNewEvent(toNotify, inChildService);

		// This test runs before the posted RingNotifier, so it sees the state from before this
		// batch. When it is EVENT, removedEvents must be non-null; they are walked from last to
		// first.
		if(notificationState == NOTIFICATION_STATE_EVENT) {
			for(i = removedEvents.length - 1; i >= 0; i--) {
				handleEventRemoved(removedEvents[i], inChildService);
			}
		}
	}
}
