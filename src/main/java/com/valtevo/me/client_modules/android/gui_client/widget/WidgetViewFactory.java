/*
 * Builds the RemoteViews shown by a home-screen widget, one for each widget state: not configured,
 * please wait, service missing, no events, and showing one event. buildUpdate is the entry point:
 * it finds the service bound to the widget ID, waits for it if needed, drops persistent events,
 * and hands off to buildNoEventsView or buildCorrectUpdate. Those builders read and change a
 * WidgetConfig that records what the widget last displayed. A builder returns null when that
 * record shows nothing would change, and buildUpdate saves the config only for a non-null view.
 * The shared static counter and timestamps keep each click intent's data URI distinct.
 */
package com.valtevo.me.client_modules.android.gui_client.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.DetailScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen.MapScreenIntentFactory;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.ValtevoAutonavi;
import com.valtevo.me.client_modules.android.gui_client.widget.config_screen.WidgetConfigScreen;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureController;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.me.client_modules.shared.gui.content.IEventSortingListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.shared.events.TextContentSnippet;

import java.util.ArrayList;
import java.util.List;

public class WidgetViewFactory {
	
	/** global unique counter, used to generate fresh uris and similar stuff */
	private static int uniqueCounter = 0;
	/**
	 * Its handleResorting does nothing; buildUpdate registers it only while fetching and filtering
	 * one service's events and removes it right after.
	 */
	private static IEventSortingListener dummySortingListener = new IEventSortingListener() {
		
		@Override
		public  void handleResorting(IService changedService) {
			//dummy, do not care about events order, yet
		}
	};
	
	/**
	 * No instances, only static factory methods
	 */
	private WidgetViewFactory() {}
	

	/**
	 * @return null if the view cannot be updated. This
	 * happens, if the view already shows the service is missing information
	 */
	public static RemoteViews buildServiceIsMissingView(Context creationContext, int widgetID, WidgetConfig widgetConfig) {
		// With a null config the view is always built and no state is recorded.
		if (null != widgetConfig) {
			// The marker pair is set just below; equality on both means this view was the last one
			// recorded, so null tells the caller to skip the update.
			if (widgetConfig.getLastUpdateHeadline().equals("x") && 
					widgetConfig.getLastUpdateSnippet().equals("x")) {
				/* I am already shown! ;) */
				return null;
			}
			
			// Both fields are overwritten, so the other builders' "already shown" checks cannot
			// match afterwards.
			widgetConfig.setLastUpdateHeadline("x");
			widgetConfig.setLastUpdateSnippet("x");
		}

		// Uses the inactive layout; only its headline and the whole-widget click are set.
		RemoteViews rv = new RemoteViews(creationContext.getPackageName(), ResourceTranslator.getLayoutId("aq_widget_off"));
		rv.setTextViewText(ResourceTranslator.getWidgetId("widget_headline"), ResourceTranslator.getString(creationContext, "service_is_missing"));
		Intent configIntent = new Intent(creationContext, WidgetConfigScreen.class);
		// PendingIntents are matched on intent data but not extras, so a timestamped URI keeps
		// this widgetID extra from being replaced by an older matching PendingIntent created with
		// flags 0.
		configIntent.setData(Uri.parse("com.valtevo.me.client_modules.android.widget.x" + System.currentTimeMillis()));
		configIntent.putExtra("widgetID", widgetID);
		configIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Tapping anywhere on the widget opens the config screen for this widget.
		PendingIntent pendingIntent = PendingIntent.getActivity(creationContext, 0, configIntent, 0);
		rv.setOnClickPendingIntent(ResourceTranslator.getWidgetId("widget"), pendingIntent);
		return rv;
	}
	

	/**
	 * @return null if the widget is already showing this state
	 */
	public static RemoteViews buildNoEventsView(Context creationContext, WidgetConfig widgetConfig, IService ownerService) {
		// widgetConfig must be non-null and its stored headline and snippet non-null, since equals
		// is called on them directly.
		RemoteViews ret;
		// A config that was never drawn (update counter 0) holds the same empty values.
		if (widgetConfig.getUpdateCounter() > 0 && widgetConfig.getLastUpdateHeadline().equals("") && 
				widgetConfig.getLastUpdateSnippet().equals("")) {
			/* I am already being shown! */
			return null;
		}
		// The basic widget is built before the markers are written; it also advances the config's
		// update counter.
		ret = buildBasicActiveWidget(creationContext, widgetConfig);
		widgetConfig.setLastUpdateHeadline("");
		widgetConfig.setLastUpdateSnippet("");
		// Sets the failure drawable, but the image view is hidden a few lines below.
		ret.setImageViewResource(ResourceTranslator.getWidgetId("widget_image"), ResourceTranslator.getDrawableId("aq_loading_failed"));
		ret.setTextViewText(ResourceTranslator.getWidgetId("widget_headline"), ResourceTranslator.getString(creationContext, "no_results_in_range"));
		ret.setTextViewText(ResourceTranslator.getWidgetId("widget_snippet"), "");
		ret.setTextViewText(ResourceTranslator.getWidgetId("widget_count"), "");
		// Hides everything that only makes sense for a concrete event, leaving the headline and
		// the click areas.
		ret.setInt(ResourceTranslator.getWidgetId("widget_snippet"), "setVisibility", View.GONE);
		ret.setInt(ResourceTranslator.getWidgetId("widget_count"), "setVisibility", View.GONE);
		ret.setInt(ResourceTranslator.getWidgetId("widget_distance"), "setVisibility", View.GONE);
		ret.setInt(ResourceTranslator.getWidgetId("widget_next"), "setVisibility", View.GONE);
		ret.setInt(ResourceTranslator.getWidgetId("widget_image"), "setVisibility", View.GONE);
		ret.setInt(ResourceTranslator.getWidgetId("widget_fakepos"), "setVisibility", View.GONE);

		/* add click event to details of main item, starts the details activity */
		Intent flipListIntent = new Intent(creationContext.getApplicationContext(), DetailScreen.class);
		// The parentheses make this numeric addition, not concatenation: millis 1000 plus counter
		// 3 appends "1003" to the package name.
		flipListIntent.setData(Uri.parse(creationContext.getPackageName() + (System.currentTimeMillis() + uniqueCounter++)));
		flipListIntent.putExtra("widgetMod", widgetConfig.getWidgetID());
		// No startEvent extra is sent, unlike the detail intent in buildCorrectUpdate.
		PendingIntent detailsPi = PendingIntent.getActivity(creationContext.getApplicationContext(), 0, flipListIntent, 0);
		ret.setOnClickPendingIntent(ResourceTranslator.getWidgetId("content_pane_new"), detailsPi);
		return ret;
	}
	

	/**
	 * Creates the shared base for active views: it picks one of two layouts and wires the
	 * fake-position, config, avatar-handle and next-event click targets. Each call changes the
	 * config's update counter, so callers must persist the config for the alternation to carry
	 * over to the next update.
	 */
	public static RemoteViews buildBasicActiveWidget(Context creationContext, WidgetConfig widgetConfig) {
		// The counter's parity picks the layout: a counter of 5 gives "aq_widget_1" and stores 6,
		// so the next call uses "aq_widget_0".
		final int uc = widgetConfig.getUpdateCounter();
		/* alternate between two layouts on each update */
		final int widgetVersion = uc % 2;
		widgetConfig.setUpdateCounter(uc + 1);
		// The layout name is built from the parity, so both layout variants must define the same
		// widget IDs that the builders set.
		RemoteViews ret = new RemoteViews(creationContext.getApplicationContext().getPackageName(), ResourceTranslator.getLayoutId("aq_widget_" + widgetVersion));
		final int widgetID = widgetConfig.getWidgetID();

		/* register action which causes the map screen to be called for fake positioning */
		Intent mapIntent = MapScreenIntentFactory.createMapScreenIntent(creationContext);
		mapIntent.putExtra("pickFakePos", true);
		mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// This intent gets no unique data URI, so every widget shares one matching PendingIntent
		// for the map screen.
		PendingIntent mapPender = PendingIntent.getActivity(creationContext, 0, mapIntent, 0);
		ret.setOnClickPendingIntent(ResourceTranslator.getWidgetId("widget_fakepos"), mapPender);
		
		/* register action which causes the config screen to be called for this widget */
		Intent configIntent = new Intent(creationContext, WidgetConfigScreen.class);
		// Unlike the detail intents, this is string concatenation: millis 1000 and counter 3 give
		// the suffix "y10003".
		configIntent.setData(Uri.parse("com.valtevo.me.client_modules.android.widget.y" + System.currentTimeMillis() + (uniqueCounter++)));
		configIntent.putExtra("widgetID", widgetID);
		configIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntentConfig = PendingIntent.getActivity(creationContext, 0, configIntent, 0);
		ret.setOnClickPendingIntent(ResourceTranslator.getWidgetId("widget_config"), pendingIntentConfig);
		
		/* add click event for avatar handle to switch to autonavi */
		Intent mainDeckIntent = new Intent(creationContext.getApplicationContext(), ValtevoAutonavi.class);
		// Numeric sum again, with the same purpose as in the no-events view: a distinct URI per
		// PendingIntent.
		mainDeckIntent.setData(Uri.parse(creationContext.getPackageName() + (System.currentTimeMillis() + uniqueCounter++)));
		PendingIntent maindeckPi = PendingIntent.getActivity(creationContext.getApplicationContext(), 0, mainDeckIntent, 0);
		ret.setOnClickPendingIntent(ResourceTranslator.getWidgetId("widget_handle"), maindeckPi);
		
		/* add click event for next button to switch to the next available event */
		Intent nextIntent = new Intent("com.valtevo.me.client_modules.android.widget.NEXT_ACTION", 
				Uri.parse("valtevo://widget_next:" + widgetConfig.getWidgetID()));
	    // The data URI already carries the widget ID; because extras do not separate
	    // PendingIntents, that per-widget URI is what keeps each widget's next broadcast apart.
	    nextIntent.putExtra("widgetID", widgetID);
	    PendingIntent nextPi = PendingIntent.getBroadcast(creationContext.getApplicationContext(), 0,
	        nextIntent, 0);
		ret.setOnClickPendingIntent(ResourceTranslator.getWidgetId("widget_next"), nextPi);
		return ret;
	}
	
	
	/**
	 * Unlike the other builders it records nothing in a config, so it has no null "already shown"
	 * result.
	 */
	public static RemoteViews buildNotConfiguredView(Context context, int widgetID) {
		Log.d(AndroidSettings.LOG_TAG, "[WidgetViewFactory] widget " + widgetID + " seems not to be configured :(");
		RemoteViews rv = new RemoteViews(context.getPackageName(), ResourceTranslator.getLayoutId("aq_widget_off"));
		rv.setTextViewText(ResourceTranslator.getWidgetId("widget_headline"), ResourceTranslator.getString(context, "widget_click_to_config"));
		Intent configIntent = new Intent(context, WidgetConfigScreen.class);
		// Same timestamped config intent as the service-missing view; only the headline text
		// differs.
		configIntent.setData(Uri.parse("com.valtevo.me.client_modules.android.widget.x" + System.currentTimeMillis()));
		configIntent.putExtra("widgetID", widgetID);
		configIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, configIntent, 0);
		rv.setOnClickPendingIntent(ResourceTranslator.getWidgetId("widget"), pendingIntent);
		return rv;
	}
	
	
	/**
	 * Text only, with no click handlers attached.
	 */
	public static RemoteViews buildPleaseWaitView(Context context) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), ResourceTranslator.getLayoutId("aq_widget_off"));
		rv.setTextViewText(ResourceTranslator.getWidgetId("widget_headline"), ResourceTranslator.getString(context, "please_wait"));
		return rv;
	}

	/**
	 * @return null if the widget does not need to be updated
	 */
	public static RemoteViews buildUpdate(Context creationContext, int widgetID) {
		// Runs the full update for one widget: it resolves the service, gathers the events, builds
		// the matching view and saves the config when a view is returned.
		final IPluginController ppc = PushPluginController.instance();
		// The widget-to-service mapping comes from persistent data, then the service is looked up
		// in the plugin controller.
		final long questionedServiceID = WidgetPersistentData.getServiceIDtoWidgetID(creationContext, widgetID);
		IService ownerService = ppc.getServiceToId(questionedServiceID);
		WidgetConfig widgetConfig = WidgetPersistentData.getWidgetConfig(creationContext, widgetID);
		RemoteViews ret;
		// An unknown service triggers blocking waits for the main deck, the core sync and this
		// service's sync before a second lookup, so this call may block the calling thread.
		if (null == ownerService) {
			WidgetBlocker widgetBlocker = new WidgetBlocker();
			Log.i("Valtevo Widget Service", "[WidgetViewFactory] Wait for content...");
			// A missing main deck is only logged; the sync waits still run.
			boolean hasMainDeck = widgetBlocker.waitForCompleteMainDeck();
			if (!hasMainDeck) {
				Log.d(AndroidSettings.LOG_TAG, "[WidgetViewFactory] Did not get main deck");
			}
			widgetBlocker.waitForCoreSynched();
			widgetBlocker.waitForServiceSynched(questionedServiceID);
			Log.i("Valtevo Widget Service", "[WidgetViewFactory] Wait for content... DONE!");
			// A second lookup after the waits; if it is still null, the service-missing view is
			// returned.
			ownerService = ppc.getServiceToId(questionedServiceID);
			
			/* service is still unknown, give up */
			if (null == ownerService) {
				return buildServiceIsMissingView(creationContext, widgetID, widgetConfig);
			}
			// Runs only on the path where the service was found after waiting.
			ppc.setAwakeLocks(ownerService, (byte) 16);
		}
		
		/* register a dummy sorting listener while the events are fetched */
		ppc.addEventSortingListener(dummySortingListener, ownerService);
		// Events are read and filtered while the dummy listener is attached.
		IPushEvent[] events = ownerService.getEvents();
		events = collectWidgetRelevantEvents(events);
		ppc.removeEventSortingListener(dummySortingListener);
		// Read after the listener is removed; it only decides whether buildCorrectUpdate shows the
		// fake-position button.
		final boolean fakePos = ppc.getCurrentStatus().isManuallyPositioning();
		// Only a non-empty array reaches buildCorrectUpdate, which indexes events[0] without a
		// length check.
		if (events.length <= 0) {
			ret = buildNoEventsView(creationContext, widgetConfig, ownerService);
		}
		else {
			ret = buildCorrectUpdate(creationContext, widgetConfig, ownerService, events, fakePos);
		}
		// Builders change widgetConfig even when they return null (the update counter), and those
		// changes are dropped here.
		if (null != ret) {
			WidgetPersistentData.setWidgetConfig(creationContext, widgetID, widgetConfig);
		}
		return ret;
	}


	/**
	 * @return all events which are not persistent
	 */
	private static IPushEvent[] collectWidgetRelevantEvents(IPushEvent[] events) {
		// Keeps the input order; an empty input gives an empty array, and a null input throws.
		List<IPushEvent> ret = new ArrayList<IPushEvent>(events.length);
		for (int i = 0, l = events.length; i < l; ++i) {
			// For example, [A persistent, B, C] yields [B, C].
			if (events[i].isPersistent()) {
				/* skip that object */
				continue;
			}
			ret.add(events[i]);
		}
		// Copies the kept events into an exact-size array.
		final int l = ret.size();
		IPushEvent[] retArray = new IPushEvent[l];
		for (int i = 0; i < l; ++i) {
			retArray[i] = ret.get(i);
		}
		return retArray;
	}


	/**
	 * @return null if the widget already shows this state
	 */
	public static RemoteViews buildCorrectUpdate(Context creationContext, WidgetConfig widgetConfig, 
			IService service, IPushEvent[] events, boolean fakePos) {
		// events must be non-empty; buildUpdate guarantees this.
		final int eventsCount = events.length;
		/* the current event may be far beyond the number of events, as we do not
		 * wrap it by 0 */
		int eventIndex = widgetConfig.getCurrentEventIndex();
		final int widgetID = widgetConfig.getWidgetID();
		final IPushEvent event;
		// Both branches for negative indexes pick the first event and set eventIndex to 0, so the
		// position text below reads 1.
		if (Integer.MIN_VALUE == eventIndex) {
			eventIndex = 0;
			event = events[0];
		}
		else if (eventIndex < 0) {
			/* negative index, fall back to the first event */
			eventIndex = 0;
			event = events[0];
		}
		else {
			/* wrap index to number of events */
			eventIndex = eventIndex % eventsCount;
			// Example: stored index 7 with 3 events wraps to 1, so the second event is shown.
			event = events[eventIndex];
		}
		// Built before the unchanged check, so the update counter advances even when null is
		// returned.
		RemoteViews ret = buildBasicActiveWidget(creationContext, widgetConfig);
		final String oldPicUrl = widgetConfig.getLastUpdatePicUrl();
		final String oldHeadline = widgetConfig.getLastUpdateHeadline();
		final String oldSnippet = widgetConfig.getLastUpdateSnippet();
		final String oldPosFrom = widgetConfig.getLastUpdatePosFrom();
		final String oldDistance = widgetConfig.getLastUpdateDistance();
		String nuPicUrl = Utilities.getEventPicUrl(event);
		final String nuHeadline = event.getHeadline();
		// Assumes every event's content snippet is a TextContentSnippet; any other type throws
		// ClassCastException here.
		final String nuSnippet = ((TextContentSnippet) event.getContentSnippet()).getText();
		// One-based position: index 1 of 3 gives "2/3"; the index is already wrapped and
		// non-negative, so this modulo changes nothing.
		final String nuPosFrom = (eventIndex % eventsCount + 1) + "/" + eventsCount;
		final String nuDistance;
		// Events that hide their distance line store an empty distance.
		if (event.showDistanceLine()) {
			nuDistance = event.getDistanceText();
		}
		else {
			nuDistance = "";
		}
		// All five stored values must be non-null; if each equals its new value, the widget keeps
		// its current view.
		if (oldPicUrl.equals(nuPicUrl) && 
				oldHeadline.equals(nuHeadline) &&
				oldSnippet.equals(nuSnippet) &&
				oldPosFrom.equals(nuPosFrom) &&
				oldDistance.equals(nuDistance)) {
			return null;
		}
		/* compute the old state */
		final IPictureController picControl = PushPluginController.instance().getPictureController();
		// Stored URLs of length 0 or 1 hide the old image instead of loading one.
		if (null != oldPicUrl && oldPicUrl.length() > 1) {
			Bitmap oldPic = null;
			ILoadedPicture picture = picControl.getPicture(oldPicUrl);
			// Short-circuit order: the bitmap is read before the loaded check, so a partly loaded
			// bitmap stays in use when no service icon picture is found.
			if (picture == null || null == (oldPic = (Bitmap) picture.picture()) || !picture.hasFinishedLoading()) {
				// Falls back to the service icon URL stored in the config, whether or not that
				// picture has finished loading.
				picture = picControl.getPicture(widgetConfig.getServiceIconUrl());
				if (null != picture) {
					oldPic = (Bitmap) picture.picture();
				}
			}
			if (null != oldPic) {
				ret.setImageViewBitmap(ResourceTranslator.getWidgetId("widget_image_old"), oldPic);
			}
		}
		else {
			ret.setInt(ResourceTranslator.getWidgetId("widget_image_old"), "setVisibility", View.INVISIBLE);
		}
		
		ret.setTextViewText(ResourceTranslator.getWidgetId("widget_headline_old"), oldHeadline);
		
		// The *_old views are filled from the values recorded by the previous update, and empty
		// ones are hidden.
		if (null == oldSnippet || oldSnippet.length() <= 0) {
			ret.setInt(ResourceTranslator.getWidgetId("widget_snippet_old"), "setVisibility", View.GONE);
		}
		else {
			ret.setTextViewText(ResourceTranslator.getWidgetId("widget_snippet_old"), oldSnippet);
		}
		ret.setTextViewText(ResourceTranslator.getWidgetId("widget_count_old"), widgetConfig.getLastUpdatePosFrom());
		// The old counter is shown only when a previous position text exists.
		ret.setInt(ResourceTranslator.getWidgetId("widget_count_old"), "setVisibility", (null != oldPosFrom && oldPosFrom.length() > 0) ? View.VISIBLE : View.GONE);
		
		// Looked up once because it is used for both visibility and text.
		final int distanceFieldID = ResourceTranslator.getWidgetId("widget_distance_old");
		if (null == oldDistance || oldDistance.length() <= 0) {
			ret.setInt(distanceFieldID, "setVisibility", View.GONE);
		}
		else {
			ret.setInt(distanceFieldID, "setVisibility", View.VISIBLE);
			ret.setTextViewText(distanceFieldID, oldDistance);
		}

		/* compute the new state */
		Bitmap bmp = WidgetPictureWaitController.getPicture(nuPicUrl, widgetID);
		
		if (null == bmp) {
			/* fall back to the custom service picture or the service icon */
			if (event.getCustomServicePic() == null) {
				nuPicUrl = service.getIconUrl();
				}
			else {
				nuPicUrl = event.getCustomServicePic();
			}
			// The second attempt uses the event's custom service picture, or the service icon if
			// there is none.
			bmp = WidgetPictureWaitController.getPicture(nuPicUrl, widgetID);
		}
		
		// The image is set only if one of the two attempts returned a bitmap; otherwise an empty
		// URL is stored for the next comparison.
		if (null != bmp) {
			ret.setImageViewBitmap(ResourceTranslator.getWidgetId("widget_image"), bmp);
		}
		else {
			/* no picture available */
			nuPicUrl = "";
		}
		// Each stored value is written along with its view, so the config mirrors exactly what
		// this RemoteViews displays.
		widgetConfig.setLastUpdatePicUrl(nuPicUrl);
		ret.setTextViewText(ResourceTranslator.getWidgetId("widget_headline"), nuHeadline);
		widgetConfig.setLastUpdateHeadline(nuHeadline);
		ret.setTextViewText(ResourceTranslator.getWidgetId("widget_snippet"), nuSnippet);
		widgetConfig.setLastUpdateSnippet(nuSnippet);
		ret.setTextViewText(ResourceTranslator.getWidgetId("widget_count"), nuPosFrom);
		widgetConfig.setLastUpdatePosFrom(nuPosFrom);
		if (nuDistance.length() > 0) {
			final int id = ResourceTranslator.getWidgetId("widget_distance");
			ret.setInt(id, "setVisibility", View.VISIBLE);
			ret.setTextViewText(id, nuDistance);
		}
		else {
			ret.setInt(
							ResourceTranslator.getWidgetId("widget_distance"),
							"setVisibility",
							View.GONE);
		}
		widgetConfig.setLastUpdateDistance(nuDistance);
		
		/* next button and counter are only shown for several events */
		boolean showNext = eventsCount > 1;
		// With one event both the next button and the counter are hidden; with two or more, both
		// are shown.
		ret.setInt(ResourceTranslator.getWidgetId("widget_next"), "setVisibility", (showNext ? View.VISIBLE : View.GONE));
		ret.setInt(ResourceTranslator.getWidgetId("widget_count"), "setVisibility", (showNext ? View.VISIBLE : View.GONE));

		// The fake-position button appears only while the plugin controller reports manual
		// positioning.
		ret.setInt(ResourceTranslator.getWidgetId("widget_fakepos"), "setVisibility", (fakePos ? View.VISIBLE : View.GONE));
		ret.setInt(ResourceTranslator.getWidgetId("widget_snippet"), "setVisibility", View.VISIBLE);
		ret.setInt(ResourceTranslator.getWidgetId("widget_image"), "setVisibility", View.VISIBLE);

		/* add click event to details of main item, starts the details activity */
		Intent detailScreenIntent = new Intent(creationContext.getApplicationContext(), DetailScreen.class);
		// A unique numeric suffix keeps this PendingIntent's widgetMod and startEvent extras from
		// being replaced by an older match.
		detailScreenIntent.setData(Uri.parse(creationContext.getPackageName() + (System.currentTimeMillis() + uniqueCounter++)));
		detailScreenIntent.putExtra("widgetMod", widgetID);
		// Passes the displayed event's ID so the detail screen can open on that event.
		detailScreenIntent.putExtra("startEvent", event.getID());
		PendingIntent detailsPi = PendingIntent.getActivity(creationContext.getApplicationContext(), 0, detailScreenIntent, 0);
		ret.setOnClickPendingIntent(ResourceTranslator.getWidgetId("content_pane_new"), detailsPi);
		return ret;
	}
}
