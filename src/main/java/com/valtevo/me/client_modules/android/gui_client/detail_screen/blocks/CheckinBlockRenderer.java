/*
 * Check-in row of the detail screen, built on ASocialBlockRenderer. The constructor inflates
 * aq_row_checkin, wires the check-in and login buttons and the avatar container, and makes the
 * no-check-in notice show a toast. doUpdateAppearance picks one of three content states from the
 * Facebook state and canCheckin, and sets the check-in button and the own-check-in text. It then
 * passes the friends' ids and the overall count to updateSocialContent. Setting the container list
 * also refreshes the row at once.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.CheckinScreen;
import com.valtevo.me.client_modules.android.tools.AqLog;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.ICheckinContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.social.ICheckinInfo;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;

import java.util.ArrayList;

public class CheckinBlockRenderer extends ASocialBlockRenderer {

	public CheckinBlockRenderer(Context c, DynamicListView list, ViewGroup rootView, ICheckinContentBlock checkinBlock, IPushEvent event){
		super(event, c);
		this.block = checkinBlock;
		this.setContentView(this.createLayout(c), rootView);
		// The notice is visible only when checking in is possible but not allowed now; tapping it
		// explains why with a short toast.
		final View noCheckinInfo = this.view.findViewById(ResourceTranslator.getWidgetId("no_checkin_info"));
		noCheckinInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				noCheckinInfoClicked(v);
			}
		});
	}
	
	protected void noCheckinInfoClicked(View v) {
		Context c = v.getContext();
		final String toastMessage = ResourceTranslator.getString(c, "too_far_away_to_checkin");
		Toast.makeText(c, toastMessage, Toast.LENGTH_SHORT).show();
	}

	protected View createLayout(Context c) {
		LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View result = inflater.inflate(ResourceTranslator.getLayoutId("aq_row_checkin"), null);
		result.findViewById(ResourceTranslator.getWidgetId("row_checkin")).setOnClickListener(this.checkinButtonHandler);
		result.findViewById(ResourceTranslator.getWidgetId("row_login")).setOnClickListener(this.loginButtonHandler);

		// Must be set here, because updateSocialContent clears and refills this container.
		this.friendAvatars = (LinearLayout)result.findViewById(ResourceTranslator.getWidgetId("row_avatar_container"));

		return result;
	}
	
	@Override
	protected boolean shouldShowCurrentUserAvatar(){
		// The user's own avatar takes the first slot of the strip only when isCheckedIn returns 1.
		return this.getBlock().isCheckedIn() == 1;
	}
	
	@Override
	public ICheckinContentBlock getBlock(){
		return (ICheckinContentBlock)this.block;
	}
	
	@Override
	public void setContainerList(DynamicListView list){
		super.setContainerList(list);
		this.updateAppearance();
	}
	
	@Override
	protected void doUpdateAppearance(){
		if(this.block != null){
			final ISocialController socialCtrl = PushPluginController.instance().getSocialController();
			// Any Facebook state other than 2 shows the not-logged-in content and removes the
			// row's click listener.
			if(socialCtrl.getStatus().getFacebookState() != 2){
				this.view.findViewById(ResourceTranslator.getWidgetId("row_content_not_logged_in")).setVisibility(View.VISIBLE);
				this.view.findViewById(ResourceTranslator.getWidgetId("row_content_logged_in")).setVisibility(View.GONE);
				this.view.findViewById(ResourceTranslator.getWidgetId("row_content_loading")).setVisibility(View.GONE);
				this.view.setOnClickListener(null);
				this.postInvalidate();
			}else if(((ICheckinContentBlock)block).canCheckin() == 0){
				this.view.findViewById(ResourceTranslator.getWidgetId("row_content_not_logged_in")).setVisibility(View.GONE);
				this.view.findViewById(ResourceTranslator.getWidgetId("row_content_logged_in")).setVisibility(View.GONE);
				this.view.findViewById(ResourceTranslator.getWidgetId("row_content_loading")).setVisibility(View.VISIBLE);
				this.view.setOnClickListener(null);
				this.postInvalidate();
			}else{
				// A value of 1 shows the logged-in content. Any other value hides the row, yet the
				// button and friend content below are still updated.
				if(((ICheckinContentBlock)block).canCheckin() == 1){
					this.view.findViewById(ResourceTranslator.getWidgetId("row_content_not_logged_in")).setVisibility(View.GONE);
					this.view.findViewById(ResourceTranslator.getWidgetId("row_content_logged_in")).setVisibility(View.VISIBLE);
					this.view.findViewById(ResourceTranslator.getWidgetId("row_content_loading")).setVisibility(View.GONE);
				}else{
					this.hide();
					this.view.setOnClickListener(null);
				}
				
				final Button checkinButton = (Button)this.view.findViewById(ResourceTranslator.getWidgetId("row_checkin"));
				final View textYourCheckin = this.view.findViewById(ResourceTranslator.getWidgetId("row_ci_you"));
				// When already checked in, the button and the notice are hidden and the
				// own-check-in text is shown.
				if(this.getBlock().isCheckedIn() == 1){
					checkinButton.setVisibility(View.GONE);
					textYourCheckin.setVisibility(View.VISIBLE);
					this.view.findViewById(ResourceTranslator.getWidgetId("no_checkin_info")).setVisibility(View.GONE);
				}else{
					checkinButton.setVisibility(View.VISIBLE);
					textYourCheckin.setVisibility(View.GONE);

					// The button is shown and enabled only if checking in is possible and allowed
					// now. The notice covers the remaining case. Example: canCheckin 1 and
					// canCheckinNow false leave the button gone and the notice visible.
					boolean checkinPossible = getBlock().canCheckin() == 1;
					boolean enabled = checkinPossible && getBlock().canCheckinNow();
					checkinButton.setEnabled(enabled);
					checkinButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
					this.view.findViewById(ResourceTranslator.getWidgetId("no_checkin_info")).setVisibility(!checkinPossible || enabled ? View.GONE : View.VISIBLE);
					AqLog.d(this, "Checkin - possible: " + checkinPossible + ", available now: " + getBlock().canCheckinNow() + ", button enabled: " + enabled);
				}
				
				// A null or empty checkin array gives an empty list. The friend set is then
				// cleared, and every overall checkin counts as others.
				ArrayList<String> friendIds = new ArrayList<String>();
				ICheckinInfo[] friendCheckinInfos = getBlock().getFriendCheckins();
				if(friendCheckinInfos != null && friendCheckinInfos.length > 0){
					for(int i = 0; i < friendCheckinInfos.length; i++){
						friendIds.add(friendCheckinInfos[i].getUserId());
					}
				}
				this.updateSocialContent(friendIds, this.getBlock().getOverallCheckinCount());
				
				this.setLayoutDirty();
				this.postInvalidate();
			}
		}
	}
	
	@Override
	protected void doCleanUp(){
		this.context = null;
		super.doCleanUp();
	}

	
	/**
	 * Opens CheckinScreen with the event's subscription id and id as extras. The context must be
	 * an Activity, and taps after doCleanUp are ignored because event is null then.
	 */
	protected View.OnClickListener checkinButtonHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(event != null) {
				final Intent checkinIntent = new Intent(context, CheckinScreen.class); 
				checkinIntent.putExtra("serviceId", event.getSubscriptionId());
				checkinIntent.putExtra("startEvent", event.getID());
				((Activity) context).startActivity(checkinIntent);
			}
		}
	};
	/**
	 * Shows the Activity's managed Facebook login dialog; the context must be an Activity here too.
	 */
	protected View.OnClickListener loginButtonHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((Activity) context).showDialog(ValtevoActivity.DIALOG_ID_FACEBOOK_LOGIN);
		}
	};
}
