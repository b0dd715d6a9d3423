/*
 * Shows friend checkins from a service in a list while the social status is logged in, and
 * otherwise paints a login page with a message and, in state 0, a button. Status changes from the
 * social controller arrive through socialStateChanged and run on the UI thread. There,
 * updateFromServiceState adds or removes the three "my checkin" pre rows through the result list
 * handler. Event and sync callbacks only refresh the "no friend checkins" post row. repopulate
 * registers the page's listeners before delegating to the base class, and unhook and cleanUp
 * remove them. Touch, trackball and key input switch the login button between a touch look and a
 * hardware-key look.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen.friends_page;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.AChannelPage;
import com.valtevo.me.client_modules.android.gui_client.vlist_screen.ResultListHandler;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.tools.AqLog;
import com.valtevo.me.client_modules.android.widgets.ARenderBlock;
import com.valtevo.me.client_modules.android.widgets.AndroidDrawableWrapper;
import com.valtevo.me.client_modules.android.widgets.ButtonBlock;
import com.valtevo.me.client_modules.android.widgets.ColorDrawable;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.HeaderListRow;
import com.valtevo.me.client_modules.android.widgets.IDrawable;
import com.valtevo.me.client_modules.android.widgets.IInvalidationListener;
import com.valtevo.me.client_modules.android.widgets.TickerTextView;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ISynchingListener;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStateListener;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStatus;

/**
 * VListpage that shows all friend checkins.
 */
public class FriendsPage extends AChannelPage implements ISocialStateListener,
		ARenderBlock.IBlockClickListener, IEventListener, ISynchingListener,
		IInvalidationListener {

	/**
	 * Static, so the chosen order is shared by all FriendsPage instances and survives the creation
	 * of a new page; repopulate applies it to every new service.
	 */
	private static boolean sortedByName = false;

	private IDrawable pageBackground;

	/**
	 * Priority pairs passed to the service's setSortingPriorities; both arrays hold the same
	 * values in swapped order, and sortedByName decides which one is active.
	 */
	private byte[] sortByNamePrios = { -90, -91 };
	private byte[] sortByTimePrios = { -91, -90 };

	// facebook state: 0 = not logged in, 1 = logging in, 2 = logged in
	private byte fbState = 1;

	/**
	 * Set only inside UI-thread runnables once the three pre rows are added, and cleared when they
	 * are removed; the runnables check it again because updateFromServiceState may queue several
	 * of them before any runs.
	 */
	private boolean myCheckinRowsAdded = false;
	/**
	 * Tracks whether noFriendCheckinRow is currently a post row; it is only ever added while the
	 * my-checkin rows are present.
	 */
	private boolean noCheckinsRowAdded = false;

	private Activity ownerActivity;

	private HeaderListRow myCheckinHeadlineRow;
	private FriendCheckinRow myCheckinRow;

	private HeaderListRow friendCheckinsHeadlineRow;

	private ExpandingMessageRow noFriendCheckinRow;

	private GradientDrawable bottomShadow;

	private Paint logInMessagePaint;

	private TickerTextView loggingInMessageBox;
	private TickerTextView logInMessageBox;

	private ButtonBlock loginButton;

	/**
	 * Starts false so the constructor's switchTouchMode(true) sees a change and installs the first
	 * button background.
	 */
	private boolean inTouchMode = false;

	/**
	 * Three copies of the platform default button drawable: unfocused is used in touch mode,
	 * focused in hardware-key mode, and pressed is passed along in both modes.
	 */
	private AndroidDrawableWrapper unfocusedButtonBack;
	private AndroidDrawableWrapper focusedButtonBack;
	private AndroidDrawableWrapper pressedButtonBack;

	public FriendsPage(Activity ownerActivity) {

		super(ownerActivity, ResourceTranslator.getString(ownerActivity,
				"friends_page_title"));

		this.ownerActivity = ownerActivity;

		// Until a status arrives, the empty list shows the loading text; updateFromServiceState
		// and updateNoCheckinRowString replace it later.
		this.list.setEmptyMessage(ResourceTranslator.getString(ownerActivity,
				"loading_friend_checkins"));

		// prepare the row "my checkin"
		this.myCheckinHeadlineRow = new HeaderListRow(ownerActivity,
				ResourceTranslator.getString(ownerActivity, "my_checkin"));
		this.myCheckinRow = new FriendCheckinRow(ownerActivity, this.list);
		this.myCheckinRow.setBackground(new ColorDrawable(
				PluginColors.background));
		// Clicks on the user's own checkin row go to the same handler as friend rows, which treats
		// ICheckinAttendInfo data as the local user.
		this.myCheckinRow.setRowClickListener(this.resultListHandler);

		// prepare the header "friend checkins" and the no-friend-checkins row
		this.friendCheckinsHeadlineRow = new HeaderListRow(ownerActivity,
				ResourceTranslator.getString(ownerActivity,
						"friend_checkins"));
		this.noFriendCheckinRow = new ExpandingMessageRow(ownerActivity,
				this.list, ResourceTranslator.getString(ownerActivity,
						"loading_friend_checkins"));
		this.noFriendCheckinRow.setBackground(new ColorDrawable(PluginColors.background));

		// prepare the deep shadow painted at the top of the login page
		int shadowCol = PluginColors.shadowColorDeep;
		// Gradient from the deep shadow color to the same RGB at alpha 0, so the shadow fades out
		// downward.
		int[] colors = { shadowCol,
				Color.argb(0, Color.red(shadowCol), Color.green(shadowCol),
						Color.blue(shadowCol)) };
		this.bottomShadow = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, colors);

		// load style
		this.logInMessagePaint = new Paint();
		this.logInMessagePaint.setAntiAlias(true);
		this.logInMessagePaint.setColor(PluginColors.listscreen_Headline);
		this.logInMessagePaint.setTextSize(ResourceTranslator.getDimension(
				ownerActivity, "result_list_headline_text_size"));

		// prepare message box to show the text while logging in to facebook
		this.loggingInMessageBox = new TickerTextView(
				ResourceTranslator.getString(ownerActivity,
						"logging_in_to_fb"));
		this.loggingInMessageBox.setPaint(logInMessagePaint);
		this.loggingInMessageBox.allowTicking(false);

		// prepare message box to show the text "log into facebook"
		this.logInMessageBox = new TickerTextView(
				ResourceTranslator.getString(ownerActivity,
						"login_to_facebook_to_see_checkins"));
		this.logInMessageBox.setPaint(logInMessagePaint);
		this.logInMessageBox.allowTicking(false);

		// prepare the button to log into facebook
		loginButton = new ButtonBlock(ResourceTranslator.getString(ownerActivity, "login_now"));

		Drawable unselectedBack = ownerActivity.getResources().getDrawable(
				android.R.drawable.btn_default);
		// Each drawable gets a fixed state set once, so each wrapper always draws a single look
		// instead of following the button's real state.
		unselectedBack.setState(new int[] {
				android.R.attr.state_window_focused,
				android.R.attr.state_enabled });

		unfocusedButtonBack = new AndroidDrawableWrapper(unselectedBack);

		Drawable focusedBack = ownerActivity.getResources().getDrawable(
				android.R.drawable.btn_default);
		focusedBack.setState(new int[] {
				android.R.attr.state_window_focused,
				android.R.attr.state_enabled, android.R.attr.state_focused });

		focusedButtonBack = new AndroidDrawableWrapper(focusedBack);

		Drawable pressedBack = ownerActivity.getResources().getDrawable(
				android.R.drawable.btn_default);
		pressedBack.setState(new int[] {
				android.R.attr.state_window_focused,
				android.R.attr.state_enabled, android.R.attr.state_pressed });

		pressedButtonBack = new AndroidDrawableWrapper(pressedBack);

		// set up button
		loginButton.setPaint(logInMessagePaint);
		loginButton.setClickable(true);
		// The page listens for the button's clicks (handleClick) and its invalidations
		// (invalidated, which posts a redraw).
		loginButton.setClickListener(this);
		loginButton.setInvalidatedListener(this);


		// we start in touch mode
		switchTouchMode(true);
	}

	@Override
	public int handleTrackBallInput(MotionEvent event) {
		int ret = 0;
		// Any trackball input moves to hardware mode first, so the button shows its focused look
		// before it is clicked or input is passed on.
		switchTouchMode(false);

		boolean loggedIn = (this.fbState == 2) ? true : false;

		// While not logged in, only the trackball release counts as a click and returns 0; other
		// actions still reach the base class, whose -1 result means focus left this element.
		if (!loggedIn && event.getAction() == MotionEvent.ACTION_UP) {
			this.loginButton.clicked();
		} else {

			ret = super.handleTrackBallInput(event);
			if (ret == -1) {
				// switch to touch mode, because focus was moved
				// out of this element
				switchTouchMode(true);
			}
		}

		return ret;
	}

	@Override
	public int handleKeyInput(int keyCode, KeyEvent event) {
		int result = 0;

		// if keyInput is used, we switch to hardware buttons mode
		switch (keyCode) {
		// Only up, down and right switch to hardware mode; left and other keys leave the mode as
		// it is.
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			switchTouchMode(false);
		}

		boolean loggedIn = (this.fbState == 2) ? true : false;

		// Enter or center clicks the button only when hardware mode is already active, so these
		// keys right after touch input go to the base class instead.
		if (!loggedIn && !this.inTouchMode
				&& event.getAction() == KeyEvent.ACTION_UP
				&& (keyCode == KeyEvent.KEYCODE_ENTER
						|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
			this.loginButton.clicked();
		} else {

			result = super.handleKeyInput(keyCode, event);
		}

		return result;
	}

	/**
	 * Switches layout for button while having focus for touch or hardware
	 * input.
	 * 
	 * @param touch
	 */
	private void switchTouchMode(boolean touch) {
		// Does nothing when the mode is unchanged, so repeated touch or key events neither reset
		// the background nor request redraws.
		if (touch != this.inTouchMode) {
			// switch background for button
			this.inTouchMode = touch;
			this.loginButton
					.setBackgroundDrawable(
							(touch ? unfocusedButtonBack : focusedButtonBack),
							pressedButtonBack);

			boolean loggedIn = (this.fbState == 2) ? true : false;

			// The button is only painted on the login page, so a redraw is only needed when not
			// logged in.
			if (!loggedIn) {
				postInvalidate();
			}
		}
	}

	/**
	 * Called from repopulate with false, because the base repopulate follows anyway, and from
	 * nuStateUpdater with true. runOnUiThread runs an action at once when already on the UI
	 * thread, so from nuStateUpdater the rows change before repopulate runs. Example: with state 2
	 * and a place name but no pre rows, the rows are queued and repopulateNecessary becomes true.
	 */
	private void updateFromServiceState(final ISocialStatus status, final boolean repopulateIfNecessary) {

		// if displaying "loading checkins", change message box
		this.list.setEmptyMessage(ResourceTranslator.getString(ValtevoApplication
				.getAppContext(), status.getFacebookState() == 1 ? "logging_in_to_fb"
				: "loading_friend_checkins"));

		// Captured before fbState is overwritten, so a change from logged in to not logged in can
		// be detected below.
		boolean wasLoggedIn = (this.fbState == 2) ? true : false;
		boolean repopulateNecessary = false;

		// The parent is asked to relayout only on a real state change, because the page then
		// switches between the list and the login page.
		if (this.fbState != status.getFacebookState()) {
			// facebook state has changed;
			// if we have a parent, we notify
			// him, that we have to be re-layouted.
			if (this.parent != null) {
				this.parent.invalidateMe(this);
			}
		}
		this.fbState = status.getFacebookState();
		this.myCheckinRow.setData(status.getUserCheckinAttendInfo());

		boolean loggedIn = (this.fbState == 2) ? true : false;

		// The my-checkin rows need both the logged-in state and a current checkin place name.
		if (loggedIn && status.getUserCheckinAttendInfo().getUserCheckinPlaceName() != null) {
			if (!this.myCheckinRowsAdded) {
				this.ownerActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (!myCheckinRowsAdded) {
							if (resultListHandler == null) {
								return;
							}

							resultListHandler.addPreRow(myCheckinHeadlineRow);
							resultListHandler.addPreRow(myCheckinRow);
							resultListHandler
									.addPreRow(friendCheckinsHeadlineRow);
							myCheckinRowsAdded = true;
						}
					}
				});
				repopulateNecessary = true;
			}
		} else {
			// Removal covers two cases: the user left the logged-in state, or is still logged in
			// but has no place name any more. For example, 2 to 1 with rows present removes them,
			// while 1 to 0 with no rows does nothing.
			if (this.myCheckinRowsAdded
					&& ((wasLoggedIn && !loggedIn) || (loggedIn && status
							.getUserCheckinAttendInfo().getUserCheckinPlaceName() == null))) {
				this.ownerActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (myCheckinRowsAdded) {
							if (resultListHandler == null) {
								return;
							}
							resultListHandler.removePreRow(myCheckinHeadlineRow);
							resultListHandler.removePreRow(myCheckinRow);
							resultListHandler
									.removePreRow(friendCheckinsHeadlineRow);
							myCheckinRowsAdded = false;
						}
					}
				});
				repopulateNecessary = true;
			}
		}

		// Always runs, so the post row follows the new state even when no pre row changed.
		updateNoCheckinsRow();

		if (repopulateIfNecessary && repopulateNecessary) {

			// repopulate, so the added or removed rows are shown
			repopulate();
		}
	}

	/**
	 * Adds the "no friend checkins" row below the list if the service has no
	 * events, and removes it again once events are available.
	 */
	private void updateNoCheckinsRow() {

		// ownerActivity becomes null in cleanUp, so callbacks arriving after cleanup are ignored.
		if (this.ownerActivity != null) {
			IService currentService = this.service;
			// With at least one event, the post row is removed if present; with none, it is added
			// once, and only below the my-checkin rows.
			if (currentService != null && currentService
					.getEvents().length >= 1) {

				this.ownerActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (noCheckinsRowAdded) {
							if (resultListHandler == null) {
								return;
							}
							
							// change message
							updateNoCheckinRowString();
							
							resultListHandler.removePostRow(noFriendCheckinRow);
							noCheckinsRowAdded = false;
						}
					}
				});
			} else {
				this.ownerActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (myCheckinRowsAdded) {
							if (!noCheckinsRowAdded) {
								if (resultListHandler == null) {
									return;
								}
								
								// change message
								updateNoCheckinRowString();
								
								resultListHandler.addPostRow(noFriendCheckinRow);
								noCheckinsRowAdded = true;
							}
						}
					}
				});

			}
		}
	}

	/**
	 * A null service or any sync state other than 2 counts as still loading. The chosen text goes
	 * to both the post row and the list's empty message, so the two always agree.
	 */
	protected void updateNoCheckinRowString() {
		IService currentService = this.service;
		// synch state 2: the service is fully synched
		boolean stillTrying = (currentService == null) || (currentService.getSynchState() != 2);
		
		String message = stillTrying ? ResourceTranslator.getString(ownerActivity, "loading_friend_checkins")
				: ResourceTranslator.getString(ownerActivity, "no_friends_checkins");
		
		// Let the row show the no-checkins message
		noFriendCheckinRow.updateMessage(message);
		
		// let the empty message show, that we're still trying (and not, that there is really *no* checkin)
		this.list.setEmptyMessage(message);
	}

	@Override
	public void setPageBackground(IDrawable pageBackground) {
		// Kept here because paintLoginPage draws the background itself instead of going through
		// the base class paint.
		this.pageBackground = pageBackground;
		super.setPageBackground(pageBackground);
	}

	@Override
	public void paint(Canvas graphics, int offsetX) {
		
		// Only state 2 paints the list; every other state paints the login page.
		if (this.fbState == 2) {
			super.paint(graphics, offsetX);
		} else {
			paintLoginPage(graphics, offsetX);
		}
	}

	/**
	 * Renders the body of this page, including the background.
	 * 
	 * @param can2Draw
	 */
	private void paintLoginPage(Canvas can2Draw, int offsetX) {
		
		// The background spans from 0 to the parent's bottom for this page, and the shadow starts
		// at the page's top; both are drawn only when a background is set.
		int yOffset = this.parent.getMyTop(this);

		// paint background first.
		if (this.pageBackground != null) {
			this.pageBackground.setBounds(0, 0, parent.getMyWidth(this),
					parent.getMyBottom(this));
			this.pageBackground.paint(can2Draw, offsetX, 0, false);
			this.bottomShadow.setBounds(0, yOffset, can2Draw
					.getWidth(), (yOffset + PluginLayout.SHADOW_WIDTH_DEEP));
			this.bottomShadow.draw(can2Draw);
		}
		
		// Density-scaled padding on both sides; if getDDP(20) gives 30 and the width is 480, the
		// text box is 420 wide.
		int padding = GuiSettings.getDDP(20);
		int boxButtonWidth = getWidth() - (2 * padding);
		int pageCenter = parent.getMyTop(this) + parent.getMyHeight(this) / 2;

		// The text's top is pageCenter minus line count times font spacing, so it ends at the
		// center; for example, 2 lines at spacing 24 with a center of 400 start at 352.
		if (this.fbState == 0) {
			// display "log into facebook to see friends' checkins"
			this.logInMessageBox.setMaxWidth(boxButtonWidth);
			this.logInMessageBox.setVisibleWidth(boxButtonWidth);

			// text ends at the page center
			this.logInMessageBox.paint(can2Draw, this.logInMessagePaint,
					offsetX + padding,
					pageCenter - (this.logInMessageBox.computeRealLineCount() * this.logInMessagePaint.getFontSpacing()),
					true);
			
			// draw button below the text
			loginButton.setBounds(offsetX + padding, pageCenter, parent.getMyWidth(this) + offsetX - padding , GuiSettings.getDDP(50) + pageCenter);
			// The button's top is pageCenter and its height is getDDP(50), so it sits directly
			// below the text.
			loginButton.paint(can2Draw, 0, padding, false);

		} else {
			// display loading message
			this.loggingInMessageBox.setMaxWidth(boxButtonWidth);
			// Any state other than 0 shows only the logging-in text, placed the same way as the
			// login text and with no button.
			this.loggingInMessageBox.setVisibleWidth(boxButtonWidth);

			this.loggingInMessageBox
					.paint(
							can2Draw,
							this.logInMessagePaint,
							offsetX + padding,
							(pageCenter - (this.loggingInMessageBox
									.computeRealLineCount() * this.logInMessagePaint
									.getFontSpacing())), true);			
		}
	}

	@Override
	protected void repopulate(IService newService) {
		
		// The stored sort order is applied before the base repopulate, so the new service sorts
		// the way the user last chose.
		if (newService != null) {
			// apply current sorting priorities
			newService.setSortingPriorities(sortedByName ? sortByNamePrios : sortByTimePrios);
		}

		// prevent adding listeners multiple times
		PushPluginController.instance().removeEventListener(this);
		PushPluginController.instance().addEventListener(this, newService);
		PushPluginController.instance().addSynchingListener(this);
		PushPluginController.instance().getSocialController().addStatusListener(
				this);		
		
		// Passes false because super.repopulate runs right after and shows any added or removed
		// rows.
		this.updateFromServiceState(PushPluginController.instance()
				.getSocialController().getStatus(), false);

		super.repopulate(newService);
	}

	@Override
	public void unhook() {
		// Removes the three registrations made in repopulate.
		super.unhook();
		PushPluginController.instance().removeEventListener(this);
		PushPluginController.instance().getSocialController().removeStatusListener(this);
		PushPluginController.instance().removeSynchingListener(this);
	}

	@Override
	protected String getPageTag() {
		return "friendsCheckin";
	}

	@Override
	protected ResultListHandler buildResultListHandler(Context context,
			DynamicListView resultList) {
		// The friends handler filters the local user's own checkin out of the list data and opens
		// user pages on click.
		return new FriendsResultListHandler(context, resultList);
	}

	@Override
	public boolean handleTouchEvent(MotionEvent toHandle) {
		// If we're in touch mode, we adjust the widget
		switchTouchMode(true);

		boolean loggedIn = (this.fbState == 2) ? true : false;

		// When logged in, touches go to the list; otherwise only the login button sees them, and
		// false is returned.
		if (loggedIn) {
			return super.handleTouchEvent(toHandle);
		}
		loginButton.handleTouchEvent(toHandle);
		return false;
	}

	@Override
	public void cleanUp() {
		// Also removes the listeners, as unhook does; with ownerActivity null, later status and
		// event callbacks do nothing.
		super.cleanUp();
		this.logInMessageBox = null;
		this.loggingInMessageBox = null;
		if (this.loginButton != null) {
			this.loginButton.cleanUp();
		}
		this.loginButton = null;
		this.ownerActivity = null;
		PushPluginController.instance().getSocialController().removeStatusListener(this);
		PushPluginController.instance().removeEventListener(this);
		PushPluginController.instance().removeSynchingListener(this);
	}

	@Override
	public void socialStateChanged(ISocialStatus nuStatus) {

		// nuStateUpdater rereads the status instead of using nuStatus, so it applies the status
		// that is current when it runs.
		if (this.ownerActivity != null) {
			this.ownerActivity.runOnUiThread(this.nuStateUpdater);
		}
	}

	/**
	 * Used to update the checkin-row when new status is arriving.
	 */
	private Runnable nuStateUpdater = new Runnable() {

		// Passes true so the list is repopulated when pre rows were added or removed.
		public void run() {
			updateFromServiceState(PushPluginController.instance()
					.getSocialController().getStatus(), true);
		}
	};

	@Override
	public void handleClick(ARenderBlock clickedBlock) {

		// The login button is the only block registered with this listener, so a click plays the
		// click sound and shows the owner activity's Facebook login dialog.
		if (this.ownerActivity != null) {
			ValtevoActivity.playClickSound();
			this.ownerActivity.showDialog(ValtevoActivity.DIALOG_ID_FACEBOOK_LOGIN);
		}
	}

	@Override
	public void handleTouchUp(ARenderBlock contentBlockRenderer) {
	}

	@Override
	public void handleTouchDown(ARenderBlock contentBlockRenderer) {
	}

	@Override
	public void handleNewEvent(IPushEvent newEvent, IService inService) {

		// Additions, removals and bulk changes can change the event count, so each one refreshes
		// the no-checkins row; handleEventChanged does nothing.
		updateNoCheckinsRow();
	}

	@Override
	public void handleEventRemoved(IPushEvent removed, IService inService) {

		updateNoCheckinsRow();
	}

	@Override
	public void handleEventChanged(IPushEvent changedEvent, IService inService,
			byte changeType) {
	}

	@Override
	public void handleBulkEventChange(IService inService,
			IPushEvent[] removedEvents, IPushEvent[] newEvents) {

		updateNoCheckinsRow();
	}

	/**
	 * Sort the list by name.
	 */
	public void sortByName() {
		

		// Ignored while no service is set, and sortedByName then stays unchanged; the new
		// priorities are not followed by a repopulate here.
		if (this.service != null) {
			service.setSortingPriorities(sortByNamePrios);
			sortedByName = true;
		}
	}

	/**
	 * Sort the list by time.
	 */
	public void sortByTime() {

		if (this.service != null) {
			service.setSortingPriorities(sortByTimePrios);
			sortedByName = false;
		}
	}

	public boolean sortedByName() {
		return sortedByName;
	}

	/**
	 * 
	 * @return true if the footer (refresh button) should be displayed; false
	 *         otherwise.
	 */
	public boolean showFooter() {

		IService currentService = getService();
		// Needs the logged-in state and more than one service event; one event gives false and two
		// give true.
		return ((this.fbState == 2)
				&& (currentService != null) && (currentService.getEvents().length > 1)) ;
	}

	@Override
	public void handleServiceSynchingChanged(IService updatedService,
			byte newSyncState) {
		
		// Only sync changes for this page's own service, matched by ID, refresh the row.
		if ((this.service != null) && (this.service.getID() == updatedService.getID())) {
			// update the noCheckinsRow to reflect the new sync-status
			AqLog.i(this, "synching status updated: "+newSyncState);
			updateNoCheckinsRow();
		}
	}

	@Override
	public void invalidated() {

		// Redraws when the login button reports that it changed.
		postInvalidate();
	}
}
