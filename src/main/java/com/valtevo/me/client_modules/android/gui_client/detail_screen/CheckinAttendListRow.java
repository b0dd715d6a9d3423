/*
 * A row of the check-ins / attendees list: a friend's avatar and name with the check-in's message
 * and time (an ICheckinInfo that is also an IEventComment carries them), or with the friend's
 * answer to the event (an IAttendInfo of type 1 yes, 2 no or 3 maybe, coloured as on the detail
 * screen; type 0 is no answer).
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen;

import android.content.Context;
import android.graphics.Color;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.friends_page.FriendCheckinRow;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.shared.gui.social.IAttendInfo;
import com.valtevo.me.client_modules.shared.gui.social.ICheckinInfo;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;

public class CheckinAttendListRow extends FriendCheckinRow {

	public CheckinAttendListRow(Context c, DynamicListView list, Object data) {
		super(c, list);
		showMessage = true;
		setData(data);
	}

	@Override
	protected void fill(ISocialController sc) {
		Object d = getData();
		byte attendType = d instanceof IAttendInfo ? ((IAttendInfo) d).getAttendType() : 0;
		if (attendType != 0) {
			setContact(sc.getContactByID(((IAttendInfo) d).getUserId()));
			switch (attendType) {
			case 1:
				line = ResourceTranslator.getString(context, "details_row_attend_type_yes");
				lineColor = Color.argb(255, 0, 210, 0);
				break;
			case 2:
				line = ResourceTranslator.getString(context, "details_row_attend_type_no");
				lineColor = Color.RED;
				break;
			case 3:
				line = ResourceTranslator.getString(context, "details_row_attend_type_maybe");
				lineColor = Color.BLUE;
				break;
			}
		} else if (d instanceof ICheckinInfo) {
			setContact(sc.getContactByID(((ICheckinInfo) d).getUserId()));
			super.fill(sc);
		}
	}
}
