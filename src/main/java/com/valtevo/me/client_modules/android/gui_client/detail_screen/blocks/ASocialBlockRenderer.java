/*
 * Base for detail-screen rows that show friends' avatars and check-in counts. A subclass inflates
 * its layout, assigns friendAvatars, and calls updateSocialContent with friend ids and a total.
 * That call fills the avatar strip through addAvatarImageView and writes the friends and others
 * texts. Avatar bitmaps arrive later through pictureChanged, which finds the matching ImageView by
 * its URL tag. While resumed, the renderer listens for position and social status changes and
 * posts updateAppearance to the container's UI thread; onPause and doCleanUp unregister both
 * listeners.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.IPositionUpdateListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.social.IContact;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStateListener;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStatus;
import com.valtevo.trax.shared.shape.Coord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public abstract class ASocialBlockRenderer extends ABaseBlockRenderer implements IPictureChangedListener, ISocialStateListener, IPositionUpdateListener {
	
	protected static final int AVATAR_PADDING = 4;
	protected static final int USER_AVATAR_PADDING = 8;
	/**
	 * Total avatar slots in the strip, shared by the current user's avatar and the friends'
	 * avatars.
	 */
	protected static final int MAX_AVATAR_IMAGE_COUNT = 5;
	protected static final int AVATAR_SIZE = 40;
	
	protected LinearLayout friendAvatars;
	protected IPushEvent event;
	protected Context context;
	protected ISocialStatus socialStatus;
	/**
	 * Distinct friend ids counted by the last updateSocialContent call; the set is rebuilt only
	 * when the list passed in is not null.
	 */
	protected Set<String> uniqueFriends;
	/**
	 * Checkins beyond the counted friends; never below zero after updateSocialContent.
	 */
	protected int otherCount;
	
	protected ArrayList<String> friendsData;
	
    /**
     * Held in one field so that every position or status change posts the same Runnable.
     */
    private Runnable updateAppearanceRunnable = new Runnable() {
        @Override
        public void run() {
        	updateAppearance();
        }
    };
    
	public ASocialBlockRenderer(IPushEvent event, Context c){
		this.uniqueFriends = new HashSet<String>();
		this.event = event;
		this.context = c;
	}
	
	/**
	 * Rebuilds the avatar strip and both count texts, so friendAvatars and view must already be
	 * set. The current user's avatar takes one slot. Ids equal to the current user are skipped,
	 * and duplicates enter the set only once. Example: with 5 slots, no own avatar and six
	 * distinct friends, the first five get avatars and the sixth is counted without one. Five
	 * avatars show, uniqueFriends holds six, and an overall count of 9 leaves otherCount at 3.
	 */
	protected void updateSocialContent(ArrayList<String> friendCheckins, int overallCount){
		Resources res = context.getResources();
		int maxImageCount = MAX_AVATAR_IMAGE_COUNT;
		
		this.otherCount = overallCount;
		this.friendsData = friendCheckins;
		
		this.friendAvatars.removeAllViews();
		if(this.shouldShowCurrentUserAvatar()){
			this.addAvatarImageView(this.friendAvatars, this.getCurrentFbUserId());
			maxImageCount--;
		}
		
		if(friendCheckins != null){
			// With a null list the set keeps the previous call's friends, and those still feed the
			// counts below.
			this.uniqueFriends.clear();
			
			for(int i = 0; i < friendCheckins.size(); i++){
				if(!this.isCurrentFBUser(friendCheckins.get(i))){
					boolean wasAdded = this.uniqueFriends.add(friendCheckins.get(i));
					if(this.uniqueFriends.size() > maxImageCount){
						continue;
					}else if(wasAdded){
						this.addAvatarImageView(this.friendAvatars, friendCheckins.get(i));
					}
				}
			}
		}
	
		// Clamped so that a total smaller than the counted friends shows zero others rather than a
		// negative number.
		this.otherCount = Math.max(0, this.otherCount - this.uniqueFriends.size());
		
		// The plural form is picked by the count, and the same count is then formatted into it.
		String friendsString = res.getQuantityString(ResourceTranslator.getPluralId("details_row_checkin_friends"), this.uniqueFriends.size());
		friendsString = String.format(friendsString, this.uniqueFriends.size());
		((TextView)view.findViewById(ResourceTranslator.getWidgetId("row_ci_friends"))).setText(friendsString);
		
		String othersString = res.getQuantityString(ResourceTranslator.getPluralId("details_row_checkin_others"), this.otherCount);
		othersString = String.format(othersString, this.otherCount);
		((TextView)view.findViewById(ResourceTranslator.getWidgetId("row_ci_others"))).setText(othersString);
		
		this.setLayoutDirty();
	}
	
	private String getCurrentFbUserId(){
		return PushPluginController.instance().getSocialController().getLocalFbContact().getID();
	}
	
	protected abstract boolean shouldShowCurrentUserAvatar();
	
	/**
	 * Returns false and adds nothing when the social controller knows no contact for the id. The
	 * current user's view is 48 wide with a wider right padding; a friend's view is AVATAR_SIZE
	 * plus AVATAR_PADDING wide.
	 */
	protected boolean addAvatarImageView(LinearLayout friendAvatars, String friendId){
		boolean result = false;
		final IPluginController ppc = PushPluginController.instance();
		final IContact contact = ppc.getSocialController().getContactByID(friendId);
		if(contact != null){
			final ImageView iv = new ImageView(this.context.getApplicationContext());
	
			if(this.isCurrentFBUser(friendId)){
				iv.setLayoutParams(new LinearLayout.LayoutParams(GuiSettings.getDDP(48), GuiSettings.getDDP(AVATAR_SIZE)));
				iv.setPadding(0, 0, GuiSettings.getDDP(USER_AVATAR_PADDING), 0);
				friendAvatars.addView(iv);
			}else{
				iv.setLayoutParams(new LinearLayout.LayoutParams(GuiSettings.getDDP(AVATAR_SIZE + AVATAR_PADDING), GuiSettings.getDDP(AVATAR_SIZE)));
				iv.setPadding(0, 0, GuiSettings.getDDP(AVATAR_PADDING), 0);
				friendAvatars.addView(iv);
			}
	
			// the picture URL is the tag used to find this view once the picture has loaded
			String url = contact.getPictureUrl();
			iv.setTag(url);
			// Registers this renderer as the picture's listener. A picture that has already loaded
			// is applied at once; otherwise pictureChanged runs later.
			ILoadedPicture avatarPic = ppc.getPictureController().getPicture(url, this);
			if(avatarPic.hasFinishedLoading()){
				this.pictureChanged(avatarPic);
			}
			result = true;
		}
		
		return result;
	}
	
	private boolean isCurrentFBUser(String fbId){
		return this.getCurrentFbUserId().equals(fbId);
	}
	
	@Override
	protected void doCleanUp(){
		// Listeners are removed before the fields their callbacks use are nulled.
		PushPluginController.instance().removePositionUpdateListener(this);
		PushPluginController.instance().getSocialController().removeStatusListener(this);
		this.context = null;
		this.event = null;
		this.socialStatus = null;
		this.friendAvatars = null;
		super.doCleanUp();
	}
	
	@Override
	public void pictureChanged(final ILoadedPicture picture) {
		// Read once into a local so the check and the lookup use the same reference even if
		// doCleanUp clears the field.
		View viewCpy = this.friendAvatars;
		if(viewCpy != null){
			final ImageView avatar = (ImageView)viewCpy.findViewWithTag(picture.getUrl());
			if(avatar != null && this.containerList != null){
				this.containerList.runInUiThread(new Runnable() {
					@Override
					public void run() {
						avatar.setImageBitmap((Bitmap)picture.picture());
						ASocialBlockRenderer.this.postInvalidate();
					}
				});
			}
			picture.removePictureChangedListener(this);
			this.setLayoutDirty();
			this.postInvalidate();
		}
	}
	
	@Override
	public void socialStateChanged(ISocialStatus nuStatus) {
		this.updateAppearanceOnUiThread();
		this.socialStatus = nuStatus;
	}
	
	@Override
	public void handlePositionUpdate(Coord nuPosition) {
		this.updateAppearanceOnUiThread();
	}
	
	private void updateAppearanceOnUiThread(){
		if(this.containerList != null){
			this.containerList.runInUiThread(this.updateAppearanceRunnable);
		}
	}
	
	@Override
	public void onPause(){
		PushPluginController.instance().removePositionUpdateListener(this);
		PushPluginController.instance().getSocialController().removeStatusListener(this);
		super.onPause();
	}
	
	@Override
	public void onResume(){
		// Registers after super.onResume and then refreshes at once, so changes that arrived while
		// paused still show.
		super.onResume();
		PushPluginController.instance().addPositionUpdateListener(this);
		PushPluginController.instance().getSocialController().addStatusListener(this);
		this.updateAppearance();
	}
}
