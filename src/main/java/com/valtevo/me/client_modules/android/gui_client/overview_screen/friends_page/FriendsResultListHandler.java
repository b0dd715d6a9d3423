/*
 * Supplies the friends list. Rows are built with FriendCheckinRowFactory and filled with the
 * service's friend checkin events, minus the local user's own. A click on a FriendCheckinRow opens
 * the Facebook user page of the checkin's user, or of the local user for the own-checkin row;
 * clicks on other rows are ignored.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen.friends_page;

import android.app.Activity;
import android.content.Context;

import com.valtevo.me.client_modules.android.gui_client.social.FacebookUtils;
import com.valtevo.me.client_modules.android.gui_client.vlist_screen.ResultListHandler;
import com.valtevo.me.client_modules.android.tools.AqLog;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IFriendCheckinResult;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.social.ICheckinAttendInfo;
import com.valtevo.me.client_modules.shared.gui.social.IContact;

import java.util.ArrayList;

/**
 * Specialized result list handler for the friends list.
 */
public class FriendsResultListHandler extends ResultListHandler {

	/**
	 * Specialized result list handler for the friends list.
	 * 
	 * @param context Context needed to create the rows.
	 * @param listView View to contain the rows.
	 */
	public FriendsResultListHandler(Context context, DynamicListView listView) {
		
		super(context, listView, new FriendCheckinRowFactory());
	}

	@Override
	public void onClicked(IDynamicListRow clickedRow) {
		
		// Stays null when the row data is neither type or no local contact is known, and is passed
		// on as it is.
		String userId = null;
		
		// The FriendsPage can contain FriendCheckinRow as well as HeaderListRow
		if (clickedRow instanceof FriendCheckinRow) {
			FriendCheckinRow row = (FriendCheckinRow)clickedRow;
			
			Object data = row.getData();

			if (data instanceof ICheckinAttendInfo) {
				// the row shows the local user's own checkin, so show the local user
				IContact localFbContact = PushPluginController.instance().getSocialController().getLocalFbContact();
				userId = (localFbContact != null) ? localFbContact.getID() : null;
			} else {
				if (data instanceof IFriendCheckinResult) {
					userId = ((IFriendCheckinResult)data).getUserId();
				}
			}
		} else {
			
			// other rows are not clickable
			return;
		}


		// Starting the user page needs an Activity context; any other context only logs a warning.
		if (listView.getHost().getContext() instanceof Activity) {
			FacebookUtils.showFacebookUserPage((Activity)listView.getHost().getContext(), userId);
		} else {
			AqLog.w(this, "Can't show user page, Activity is missing to call startActivity with!");
		}
	}
	
	@Override
	protected ArrayList<Object> getCurrentData() {
		
		// returns all data sets, except the one we have on our own
		ArrayList<Object> newEvents = new  ArrayList<Object>();
		
		IPushEvent[] eventsArray;
		// Used as the comparison value when no local Facebook contact is known.
		String localUserId = "fck";
		IContact localFbContact = PushPluginController.instance().getSocialController().getLocalFbContact();
		
		if (localFbContact != null) {
			localUserId = localFbContact.getID();
		}

		if (service != null) {
			eventsArray = service.getEvents();
			
			for (int i = 0; i < eventsArray.length; i++) {
				IPushEvent nowEvent = eventsArray[i];

				// Only IFriendCheckinResult events are kept, and those whose user ID equals the
				// local ID are skipped because FriendsPage shows them in its own pre row.
				if (nowEvent instanceof IFriendCheckinResult) {
					// don't show us. We have our own row for this
					if (!(((IFriendCheckinResult)nowEvent).getUserId().equals(localUserId))) {
						newEvents.add(eventsArray[i]);
					}
				}
			}
			return newEvents;
		} else {
			// no service, nothing to show
			return newEvents;
		}
	}

}
