/*
 * Activity that lists the checkins of one push event and offers a checkin button. doOnCreate
 * builds the views and a CheckinListHandler over a DynamicListView. onResume then gets the service
 * and event from the intent extras, registers this screen as event listener, refills the list and
 * syncs the own-checkin rows and the checkin button bar. onPause unregisters the listener, so
 * change callbacks reach the screen only between onResume and onPause. handleEventChanged reacts
 * only to the shown event and reruns both sync steps on the UI thread; both read event and
 * showCheckins, which onResume sets.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.friends_page.FriendCheckinRow;
import com.valtevo.me.client_modules.android.gui_client.social.FacebookUtils;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.tools.AqLog;
import com.valtevo.me.client_modules.android.widgets.ADynamicListRow;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.HeaderListRow;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;
import com.valtevo.me.client_modules.android.widgets.ViewListHost;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;

/**
 * Shows a table of checkins which also allows to checkin.
 *
 */
public class CheckinsListScreen extends ValtevoActivity implements IEventListener {

    /** This intent extra key holds the id of the service which has the event to show. */
    public static final String EXTRA_KEY_SERVICE = "service";

    /** This intent extra key holds the id of the event to show. */
    public static final String EXTRA_KEY_EVENT = "event";

    /** The presence of this intent extra key enables showing the checkins. */
    public static final String EXTRA_KEY_CHECKINS = "checkins";
    
    /** List view which shows all checkins in it's rows. */
    private DynamicListView listView;

    /** This object adds and removes checkin rows to the list view. */
    private CheckinListHandler listHandler;
    
	/**
	 * Bottom bar holding the checkin button; it is visible only while checkins are shown and the
	 * event's isCheckedIn() is not 1.
	 */
	private FrameLayout checkinRow;

	/**
	 * Event being shown; set in onResume and compared by reference in handleEventChanged to ignore
	 * every other event.
	 */
	private IPushEvent event;

	/**
	 * True when the starting intent has EXTRA_KEY_CHECKINS; read again on every onResume.
	 */
	private boolean showCheckins;

	private IService service;

	/**
	 * Row with the local user's own checkin; it and the two header rows are created once in
	 * doOnCreate and afterwards only added to or removed from the list by updateMyRow.
	 */
	private FriendCheckinRow myCheckinRow;

	private HeaderListRow myCheckinHeadlineRow;
	
	private HeaderListRow friendCheckinsHeadlineRow;

    /**
     * Tracks whether the three own-checkin rows are in the list now, so updateMyRow never adds or
     * removes them twice.
     */
    private boolean myCheckinRowsAdded = false;
	
    /**
     * This method is called to initially inflate the views on activity startup.
     */
    @Override
    protected void doOnCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, because Android refuses feature
        // requests once content has been added.
        setTitle(getString(ResourceTranslator.getStringId("checkins_screen")));
        
        // hide the window title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // inflate content view from layout resource
        setContentView(ResourceTranslator.getLayoutId("aq_checkins_list"));
                        
        // set the skin background color to the window
        getWindow().setBackgroundDrawable(new ColorDrawable(PluginColors.background));
        
        View content = findViewById(ResourceTranslator.getWidgetId("content"));
        content.setBackgroundColor(PluginColors.background);
        
        // create the host view for the DynamicListView.
        ViewListHost host = new ViewListHost(this);
        
        // create the list to display.
        listView = new DynamicListView(host);
        listView.setBackground(PluginLayout.backgroundFactory.createDrawable(this));
        host.setFocusable(true);
                    
        FrameLayout sl = (FrameLayout) findViewById(ResourceTranslator.getWidgetId("content_spacer"));
        sl.addView(host);

        // The handler is created here so that onResume and updateMyRow, which both call it, find
        // it ready.
        listHandler = new CheckinListHandler(this, listView);

        RelativeLayout rl = (RelativeLayout) findViewById(ResourceTranslator.getWidgetId("back_spacer"));
        rl.setWillNotDraw(true);
                
        myCheckinHeadlineRow = new HeaderListRow(this, ResourceTranslator.getString(this, "my_checkin"));
        myCheckinRow = new FriendCheckinRow(this, listView);
        myCheckinRow.showMessageInsteadOfPlace(true);
        myCheckinRow.setBackground(new com.valtevo.me.client_modules.android.widgets.ColorDrawable(
        		PluginColors.background));
		// Clicking the own row opens the local user's Facebook page through myRowClicked.
		myCheckinRow.setRowClickListener(new ADynamicListRow.IRowClickListener() {

			@Override
			public void onClicked(IDynamicListRow clickedRow) {
				myRowClicked();
			}
        });

        friendCheckinsHeadlineRow = new HeaderListRow(this, ResourceTranslator.getString(this, "friend_checkins"));
                
		checkinRow = (FrameLayout) findViewById(ResourceTranslator.getWidgetId("checkin_row"));
		checkinRow.setBackgroundColor(PluginColors.background);
		
		Button checkinButton = (Button) findViewById(ResourceTranslator.getWidgetId("checkin_button"));
		checkinButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// event is null until onResume has found it, so taps before then do nothing; the
				// extras use the keys serviceId and startEvent, not this class's EXTRA_KEY
				// constants.
				if (event != null) {
					Intent intent = new Intent(CheckinsListScreen.this, CheckinScreen.class);
					intent.putExtra("serviceId", event.getSubscriptionId());
					intent.putExtra("startEvent", event.getID());
					startActivity(intent);
				}
			}
		});
    }
    
    /**
     * Adds or removes the header, own row and friends header as one group. Example: on the first
     * resume with isCheckedIn() equal to 1, shouldShowMyRow is true and the flag false, so the
     * three rows are added and the flag is set. A later change away from 1 makes them differ again
     * and removes the group.
     */
    private void updateMyRow() {
    	boolean showMyRow = shouldShowMyRow();
    	if (showMyRow == myCheckinRowsAdded) {
    		return; // nothing changed
    	}
    	
    	// This check comes after the comparison, so without a handler the flag stays as it is and
    	// the next call tries again.
    	if (listHandler == null) return;
    	
    	if (showMyRow) {
    		// The row data is refreshed only when the rows are added; while they stay in the list,
    		// later calls return early and do not refresh it.
    		myCheckinRow.setData(PushPluginController.instance().getSocialController().getStatus().getUserCheckinAttendInfo());

            listHandler.addPreRow(myCheckinHeadlineRow);
            listHandler.addPreRow(myCheckinRow);
            listHandler.addPreRow(friendCheckinsHeadlineRow);

            myCheckinRowsAdded = true;
    	} else {
            listHandler.removePreRow(myCheckinHeadlineRow);
            listHandler.removePreRow(myCheckinRow);
            listHandler.removePreRow(friendCheckinsHeadlineRow);
            
    		myCheckinRowsAdded = false;
    	}
    	
    	listView.postInvalidate();
    }
    
    /**
     * When checkins are shown, this is the opposite of shouldShowMyRow: with isCheckedIn() equal
     * to 1 the own rows appear and the bar hides, otherwise the bar shows; with showCheckins
     * false, both stay hidden.
     */
    private void updateCheckinRow() {
    	boolean show = showCheckins && (event.getSocialInfo() == null || event.getSocialInfo().isCheckedIn() != 1);
    	checkinRow.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    
    private boolean shouldShowMyRow() {
    	return showCheckins && event.getSocialInfo() != null && (event.getSocialInfo().isCheckedIn() == 1);
    }

	protected void myRowClicked() {
		FacebookUtils.showFacebookUserPage(this, PushPluginController.instance().getSocialController().getLocalFbContact().getID());
	}

	/**
     * Called when the activity is reactivated, e.g. after wake-up.
     */
    @Override
    protected void onResume() {
        super.onResume();
                
        Intent requestData = getIntent();
        // -1 is the fallback when the extra is missing, and it is then passed to getServiceToId.
        long serviceID = requestData.getLongExtra(EXTRA_KEY_SERVICE, -1L);
        service = PushPluginController.instance().getServiceToId(serviceID);
        String eventID = requestData.getStringExtra(EXTRA_KEY_EVENT);

        if (service!=null) {
            // get the requested event, just to ask the explicit update.
            // push-based update would only be received if the event is actually changed
            event = service.getEvent(eventID);

            if (event==null) {
                AqLog.e(this, "Missing event. Aborted!");
                closeMe();
                return;
            }

            PushPluginController.instance().requestPushEventCompletion(event);
        } else {
            AqLog.e(this, "Missing service. Aborted!");
            closeMe();
            return;
        }

		// Registered on every resume and removed in onPause, so registrations stay paired.
		PushPluginController.instance().addEventListener(this, service);
		
		showCheckins = getIntent().hasExtra(EXTRA_KEY_CHECKINS);
		listHandler.setShowCheckins(showCheckins);

		String title = "Checkins for: " + event.getHeadline();
		header.showTitle(title);

		listHandler.repopulate(event);
		
    	// Both updates run after showCheckins and event are set, since both read them.
    	updateMyRow();
    	
    	updateCheckinRow();
    }

    /**
     * Called to peform actions before deactivation.
     */
    @Override
    protected void onPause() {
    	// Unregistering before super.onPause stops change callbacks while the screen is not
    	// resumed.
    	PushPluginController.instance().removeEventListener(this);
        super.onPause();
    }

    /**
     * Called if this activity is terminated.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (listView != null) {
            listView.cleanUp();
        }
        listView = null;
        
        if (listHandler != null) {
            listHandler.cleanUp();
        }
        listHandler = null;
    }

	@Override
	protected void fillMenu(Menu toEnrich) {
	}

	@Override
	public void handleNewEvent(IPushEvent event, IService inService) {
		// we are only interested in event changes
	}
	@Override
	public void handleEventRemoved(IPushEvent event, IService inService) {
		// we are only interested in event changes
	}
	@Override
	public void handleEventChanged(final IPushEvent event, IService inService, byte changes) {
		// Reference comparison: only the exact object stored in onResume passes.
		if (event != this.event) return;
		
    	// Only change codes 0, 1 and 2 lead to a refresh; any other value returns without touching
    	// the UI.
    	if ((changes != 1)
    			&& (changes != 2)
    			&& (changes != 0)
    			) {
    		return; // only queue the actual changes
    	}
    	
    	// wait for the changes to appear and then to the UI ops only.
    	View vh = findViewById(ResourceTranslator.getWidgetId("back_spacer"));
    	
    	if (vh != null) {
    		// post runs the updates on the UI thread; if back_spacer is not found, nothing is
    		// updated.
    		vh.post(new Runnable() {
				@Override
				public void run() {
					updateMyRow();
					updateCheckinRow();
				}
    		});
    	}
	}
	@Override
	public void handleBulkEventChange(IService inService, IPushEvent[] removedEvents, IPushEvent[] newEvents) {
		// we are only interested in event changes
	}
}
