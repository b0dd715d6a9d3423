/*
 * Base activity that every SDK screen extends. It registers each live screen in one static list so
 * the static helpers can finish screens, return to the last screen or supply a context. It
 * attaches the header and footer, routes lifecycle, key, dialog and activity-result events to the
 * plugin callback receiver, and turns orientation sensor readings into coarse bearing changes.
 * onCreate is final and runs preOnCreate, then the subclass's doOnCreate, then postOnCreate, which
 * calls the platform onCreate last. A static shutDown flag makes each screen finish itself on
 * create, resume and pause until the last finishing screen clears it.
 */
package com.valtevo.me.client_modules.android.gui_client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.gui_client.accessibility.AccessibilityGateway;
import com.valtevo.me.client_modules.android.gui_client.fliplist_screen.CommentDialog;
import com.valtevo.me.client_modules.android.gui_client.input_form.FormDialog;
import com.valtevo.me.client_modules.android.gui_client.input_form.PictureSourceSelectDialog;
import com.valtevo.me.client_modules.android.gui_client.input_form.PostSession;
import com.valtevo.me.client_modules.android.gui_client.map_screen.MapScreenIntentFactory;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.ValtevoAutonavi;
import com.valtevo.me.client_modules.android.gui_client.social.ValtevoLoginDialog;
import com.valtevo.me.client_modules.android.gui_client.social.FacebookLoginDialog;
import com.valtevo.me.client_modules.android.plugin.ValtevoControlActivity;
import com.valtevo.me.client_modules.android.plugin.IFooter;
import com.valtevo.me.client_modules.android.plugin.IHeader;
import com.valtevo.me.client_modules.android.plugin.IPluginActivityCallbackReceiver;
import com.valtevo.me.client_modules.android.plugin.PluginControl;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.service.ValtevoService;
import com.valtevo.me.client_modules.android.service.Logger;
import com.valtevo.me.client_modules.android.service.ScreenOnOffReceiver;
import com.valtevo.me.client_modules.android.tools.Animator;
import com.valtevo.me.client_modules.android.tools.Toaster;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.social.ISocialErrorNotifier;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A parent for all activities within the Valtevo SDK.<br/>
 * <br/>
 * Defines all sorts of common things. Some particular aspects are:<br/>
 * - interactive Compass support<br/>
 * - standard menu entries<br/>
 *
 */
public abstract class ValtevoActivity extends ValtevoControlActivity implements SensorEventListener {

	/** Constant ID to identify the picture source select dialog. */
	public static final int DIALOG_ID_PIC_SOURCE_SELECT = 910;
	
	/** Constant ID to identify the comment dialog. */
	public static final int DIALOG_ID_COMMENT_FORM = 768;
	
	/** ID for compass calibration dialog. */
	public static final int DIALOG_ID_COMPASS_CALIBRATION = 769;

	/** ID for the Facebook login dialog. */
	public static final int DIALOG_ID_FACEBOOK_LOGIN = 906;
	
	/** ID for the Facebook login dialog displayed within a WebView. */
	public static final int DIALOG_ID_FACEBOOK_LOGIN_WEB_VIEW = 911;

	/** ID for the Valtevo login select dialog. */
	public static final int DIALOG_ID_LOGIN_SELECT = 907;

	/** ID for the Valtevo login dialog. */
	public static final int DIALOG_ID_VALTEVO_LOGIN = 908;
	
	/** ID for the general purpose input form fill dialog */
	public static final int DIALOG_ID_INPUT_FORM = 909;

	/** Request code for opening the gallery to select an image. */
	public static final int REQUEST_CODE_PICTURE_GALLERY = 525;
	
	/** Request code for taking a picture with the camera. */
	public static final int REQUEST_CODE_PICTURE_CAMERA = 526;

	/** Request code for the Facebook Single Sign-On process. */
	public static final int REQUEST_CODE_FACEBOOK_SINGLE_SIGN_ON = 527;

	/** Official standard GUI header component. */
	protected IHeader header;
	/** Official header component wrapped in an Android View object. */
	protected View headerView;
	/** Official standard GUI footer component. */
	protected IFooter footer;

	// ------------------------------------------
	// -- Internals of the activity
	// ------------------------------------------

	/** Used to play click sounds. */
	private static AudioManager audioManager;

	/**
	 * Set by startShutDown and shared by all screens. While true, postOnCreate, onResume and
	 * onPause each call finish(). Only onDestroy clears it.
	 */
	private static boolean shutDown = false;

	/**
	 * Assigned in postOnCreate, so startSensoring and stopSensoring depend on onCreate having
	 * finished before they run.
	 */
	private SensorManager sensorManager;
	/**
	 * Screens in creation order: added in preOnCreate and removed in onDestroy. Index 0 is the
	 * oldest still-registered screen, and it is the one used for toasts and the application
	 * context. Every access that the static helpers make is synchronized on this list.
	 */
	private static ArrayList<Activity> openActivities = new ArrayList<Activity>();

	/** Set to true once a compass sensor listener has been registered. */
	private static boolean compassActive = false;

	// track foreground state changes and pass them on to the service configuration
	static {
		// A transition away from state 0 sets foreground to false, and a transition into state 0
		// sets it to true. Changes between two non-zero states leave it as it is. The service is
		// told about the new configuration only when AUTO_STOP_BACKEND is set.
		foreGroundController.addForegroundListener(new ValtevoForegroundController.IForegroundListener() {
			@Override
			public void handleForegroundStateChanged(byte oldState, byte nuState) {
				if (oldState == 0 && nuState != 0) {
					GuiServiceConfiguration.foreground = false;
				} else if (oldState != 0 && nuState == 0) {
					GuiServiceConfiguration.foreground = true;
				}
				if (PluginOptions.AUTO_STOP_BACKEND) {
					ValtevoService.configurationUpdated();
				}
			}
		});
	}

	// ------------------------------------------
	// --
	// -- Usually you can override following methods.
	// --
	// ------------------------------------------

	// ------------------------------------------
	// -- Methods with default values/behaviour
	// -- 

	/**
	 * Specifies whether the screen spends a header at the top or not.
	 * 
	 * Overwrite when you don't need that.
	 * 
	 */
	protected boolean showHeader() {
		return true;
	}

	/**
	 * Compass values are truncated to multiples of this granularity; only changes of the truncated value are
	 * reported via bearingChanged().
	 * 
	 * Overwrite when approprate.
	 * 
	 */
	protected float getDesiredCompassGranularity() {
		return 20;
	}

	/**
	 * Callback method that tells you, that the user's viewing bearing on a compass has changed.
	 * 
	 * Overwrite when compass changes are interesting.
	 * 
	 */
	protected void bearingChanged(SensorEvent event) {
		// default does nothing
	}

	/**
	 * True means: you want to get notified about compass changes.
	 * 
	 * Overwrite when compass changes are interesting.
	 * 
	 */
	protected boolean listenForOrientation() {
		return false;
	}

	/**
	 * The Notificator is shut down before the flag is set. Every screen that is later created,
	 * resumed or paused then finishes itself.
	 */
	protected void startShutDown() {
		// tell the notificator
		if (Notificator.instance() != null) {
			Notificator.instance().shutDown();
		}
		shutDown = true;
		finish();
	}

	@Override
	protected void onResume() {
		// The social notifier is replaced on every resume. Errors always go to
		// handleFacebookError, which reports them on the oldest open screen rather than this one.
		PluginControl.applyLayout(this);
		
		if (getHeader() != null) {
			getHeader().onResume();
		}
		if (footer != null) {
			footer.onResume();
		}
		// prepare social errors to look better
		PushPluginController.instance().getSocialController().setSocialNotifier(new ISocialErrorNotifier() {
			@Override
			public void notifyError(byte errorCode, String optionalMessage) {
				ValtevoActivity.handleFacebookError(errorCode, optionalMessage);
			}
		});

		super.onResume();

		// Orientation updates are registered only while the screen is resumed. onPause always
		// unregisters this listener.
		if (listenForOrientation()) {
			startSensoring();
		}

		if (PluginOptions.getCallbackReceiver() != null) {
			PluginOptions.getCallbackReceiver().handleActivityResumed(this);
		}

		// This catches screens that come back to the front while a shutdown is in progress.
		if (shutDown) {
			finish();
		}
	}

	/**
	 * Use this method for making a click sound from one of your button events.
	 * 
	 */
	public static void playClickSound() {
		// The sound is played only on the main thread. From any other thread the method posts
		// itself to the main looper and runs again there. It stays silent until preOnCreate has
		// fetched the AudioManager.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			if (audioManager != null) audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
		} else {
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {

				@Override
				public void run() {
					playClickSound();
				}
			});
		}
	}

	private void startSensoring() {
		// Only the first orientation sensor is used. If the device reports none, nothing is
		// registered and compassActive stays as it was. This code never sets compassActive back to
		// false.
		List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
		if (sensors.size() > 0) {
			Sensor sensor = sensors.get(0);
			compassActive = true;
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The callback receiver is asked first. The platform handler still runs unless the
		// receiver returns true.
		boolean ret = false;
		if (PluginOptions.getCallbackReceiver() != null) {
			ret = PluginOptions.getCallbackReceiver().handlePostOnKeyDown(this, keyCode, event);
		}

		// This is active only when logging is enabled. A press of the C key (onKeyDown sees only
		// ACTION_DOWN events) opens the compass calibration dialog.
		if (Logger.ENABLE_LOGGING && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_C) {
			showDialog(DIALOG_ID_COMPASS_CALIBRATION);
		}

		return ret || super.onKeyDown(keyCode, event);
	}

	/**
	 * The codes are mapped to toasts. For example, 2 shows nothing, 1 shows the given message, 3
	 * shows the "too_far_away_to_checkin" string, and any other code shows a generic retry text.
	 * Nothing is shown when no screen is registered.
	 */
	protected static void handleFacebookError(byte errorCode, String optionalMessage) {
		synchronized (openActivities) {
			if (openActivities.size() > 0) {
				Activity guiParent = openActivities.get(0);
				if (errorCode == 2) {
					// no toast for this error
				} else if (errorCode == 1) {
					showToast(guiParent, optionalMessage);
				} else if (errorCode == 3) {
					showToast(guiParent, ResourceTranslator.getString(guiParent, "too_far_away_to_checkin"));
				} else {
					showToast(guiParent, "Unexpected error when communicating with Facebook. Please retry.");
				}
			}
		}
	}

	private static void showToast(Activity guiParent, String message) {
		// Toaster is run on the UI thread of the chosen activity, so callers on any thread may use
		// this.
		guiParent.runOnUiThread(new Toaster(guiParent, message, true));
	}

	@Override
	protected final Dialog onCreateDialog(int id) {
		// The method is final. The SDK dialogs are built here, any other id goes first to the
		// callback receiver, and createDialog is used only when the receiver returns null.
		if (id == ValtevoActivity.DIALOG_ID_LOGIN_SELECT) { return new ValtevoLoginDialog(this); }

		else if (id == ValtevoActivity.DIALOG_ID_INPUT_FORM) {
			FormDialog dialog = new FormDialog(this);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Both cancel and dismiss remove the dialog. The next showDialog therefore
					// builds a fresh FormDialog instead of reusing the cached one.
					formDialogDone();
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					formDialogDone();
				}
			});
			return dialog;
		}
		
		else if (id == ValtevoActivity.DIALOG_ID_PIC_SOURCE_SELECT) {
			return new PictureSourceSelectDialog(this);
		}

		// Create the comment dialog.
		else if (id == ValtevoActivity.DIALOG_ID_COMMENT_FORM) {
			// Creates a new premade dialog.
			CommentDialog dialog = new CommentDialog(this);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// cleanup to free memory
					ValtevoActivity.this.removeDialog(DIALOG_ID_COMMENT_FORM);
				}
			});

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// cleanup to free memory
					ValtevoActivity.this.removeDialog(DIALOG_ID_COMMENT_FORM);
				}
			});
			return dialog;
		} else {
			IPluginActivityCallbackReceiver r = PluginOptions.getCallbackReceiver();
			if (r != null) {
				Dialog d = r.handleOnCreateDialog(this, id);
				if (d != null) { return d; }
			}
			return createDialog(id);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// For the gallery, the picture is taken from the returned intent's data Uri.
		if(requestCode == REQUEST_CODE_PICTURE_GALLERY && resultCode == Activity.RESULT_OK) {
			// Image selected from the Gallery
					PostSession.setPicture(ValtevoActivity.this, data.getData());
		

		} else if (requestCode == REQUEST_CODE_PICTURE_CAMERA && resultCode == Activity.RESULT_OK) {
			// snapped a new pic with Camera
			if(PictureSourceSelectDialog.hasPicTakeBug()) {
				// On devices with this flag set, the bitmap is read from the "data" extra of the
				// camera result, not from a file.
				PostSession.setPicture(this, (Bitmap) data.getExtras().get("data"));
			} else {
				// The default temporary file is tried first. If it does not exist, the fallback
				// path is used without checking that it exists.
				File destination = new File(PictureSourceSelectDialog.getDefaultTmpFilePath());
				if(!destination.exists()) {
					destination = new File(PictureSourceSelectDialog.getFallbackTmpFilePath());
				}
				PostSession.setPicture(this, Uri.fromFile(destination));
			}
		}
		
		
		else if (requestCode == REQUEST_CODE_FACEBOOK_SINGLE_SIGN_ON) {
			// This is handled for every result code, so the login dialog also sees cancellations
			// and failures.
			FacebookLoginDialog.interpretSsoResult(this, resultCode, data);
		}
		
		// The platform handler always runs after the SDK-specific handling.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Subclasses that override this should keep the removeDialog call, or a stale form dialog will
	 * be reused.
	 */
	protected void formDialogDone() {
		// cleanup to free memory
		removeDialog(DIALOG_ID_INPUT_FORM);
	}

	/**
	 * Closes this activity.
	 * 
	 */
	public void closeMe() {
		closeMe(this);
	}

	/**
	 * Closes any given activity.
	 * 
	 */
	public static void closeMe(Activity a) {
		// A synthetic BACK key press (down, then up, on which Android closes the screen) is
		// dispatched instead of calling finish(). It therefore passes through onKeyDown and its
		// callback receiver like a real key press.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * This is the fallback factory that onCreateDialog uses for ids it does not handle itself.
	 * Subclasses may override it for their own ids. Any unknown id produces a plain error alert
	 * instead of null.
	 */
	protected Dialog createDialog(int id) {
		Dialog dialog;
		// A premade wrapper for the Facebook login.
		if (id == DIALOG_ID_FACEBOOK_LOGIN) {
			// The two Facebook variants differ only in the last constructor argument, and the
			// web-view id passes true.
			dialog = new FacebookLoginDialog(this, true, false);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// cleanup to free memory
					ValtevoActivity.this.removeDialog(DIALOG_ID_FACEBOOK_LOGIN);
				}
			});
		}
		
		// Facebook login form as web page.
		else if (id == DIALOG_ID_FACEBOOK_LOGIN_WEB_VIEW) {
			dialog = new FacebookLoginDialog(this, true, true);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// cleanup to free memory
					ValtevoActivity.this.removeDialog(DIALOG_ID_FACEBOOK_LOGIN_WEB_VIEW);
				}
			});
		} else if (id == DIALOG_ID_VALTEVO_LOGIN) {
			dialog = new ValtevoLoginDialog(this);
		} else if (id == DIALOG_ID_COMPASS_CALIBRATION) {
			CompassCalibrationDialog calibrationDialog = new CompassCalibrationDialog(this);
			dialog = calibrationDialog;
			// The calibration dialog is discarded on dismiss. The header's compass warning is
			// hidden only when the dialog reports a positive result.
			calibrationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					ValtevoActivity.this.removeDialog(DIALOG_ID_COMPASS_CALIBRATION);
					if (((CompassCalibrationDialog) dialog).dialogResultOk()) {
						if (getHeader() != null) {
							getHeader().hideCompassWarning();
						}
					}
				}
			});
		} else {	// Unknown ID: creates an error message dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Sorry, a pretty weird error occurred! Please retry!");
			dialog = builder.create();
		}
		return dialog;
	}

	@Override
	protected void onPause() {
		// Here the platform onPause runs first, and the SDK notifications follow. onResume uses
		// the reverse order.
		super.onPause();
		if (PluginOptions.getCallbackReceiver() != null) {
			PluginOptions.getCallbackReceiver().handleActivityPaused(this);
		}
		if (getHeader() != null) {
			getHeader().onPause();
		}
		if (footer != null) {
			footer.onPause();
		}
		stopSensoring();
		if (shutDown) {
			finish();
		}
	}

	private void stopSensoring() {
		sensorManager.unregisterListener(this);
	}

	/**
	 * Logs out the user from Facebook and removes all cookies.
	 * 
	 */
	protected void fbLogOut() {
		PushPluginController.instance().getSocialController().fbLogout();

		// The CookieSyncManager is created before CookieManager is used, as older Android versions
		// require. All WebView cookies are then removed, not only the Facebook ones.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		PluginOptions.getMenuDecorator().preAddMenuItems(menu, this);
		fillMenu(menu);
		PluginOptions.getMenuDecorator().postAddMenuItems(menu, this);
		// Returning false when no decorator or subclass added items keeps the menu from opening
		// empty.
		return menu.size() > 0;
	}

	/**
	 * Use this method to add your own menu entries to the app's regular menu bar that makes itself available by pushing
	 * the phone's menu button.
	 * 
	 */
	protected abstract void fillMenu(Menu menu);

	/**
	 * Use this to decorate your activities.
	 * 
	 * It is called within this screen's onCreate() implementation, between preOnCreate() and postOnCreate().
	 * 
	 */
	protected abstract void doOnCreate(Bundle savedInstanceState);

	@Override
	public void onLowMemory() {
		// The plugin controller is asked to free memory before the platform callback runs.
		System.err.println("[VALTEVO]: I'm running out of memory! Trying to release some stuff...");
		PushPluginController.instance().lowOnMemory();
		super.onLowMemory();
	}

	// ------------------------------------------
	// --
	// -- Unless you know what you're doing, never overwrite these unless you also know how to call super (Android's)
	// methods.
	//
	// -- Methods that might have hidden dependencies to OS flow, perform clean up or default actions that might severly
	// affect your code or stability of the OS.
	// ------------------------------------------

	/**
	 * Call this for registering the activity in the global "alive list".
	 * 
	 */
	public static void registerAsOpenScreen(Activity a) {
		// Duplicates are not checked, so registering the same activity twice leaves two entries.
		synchronized (openActivities) {
			openActivities.add(a);
		}
	}

	/**
	 * Call this for removing the activity from the global "alive list".
	 * 
	 */
	public static void registerAsClosedScreen(Activity a) {
		synchronized (openActivities) {
			// This removes a single matching entry.
			openActivities.remove(a);
		}
	}

	/**
	 * Debug counter that preOnCreate increments and finalize decrements. It is only logged and is
	 * not synchronized.
	 */
	private static int instances = 0;

	@Override
	protected void finalize() throws Throwable {
		instances--;
		Log.d("Valtevo", "[ValtevoActivity] finalizing. Now " + instances + " instances.");
		super.finalize();
	}

	@Override
	protected void onDestroy() {
		// The screen is removed first, so the shutdown check below sees the list without this
		// screen.
		registerAsClosedScreen(this);
		super.onDestroy();
		if (PluginOptions.getCallbackReceiver() != null) {
			PluginOptions.getCallbackReceiver().handleActivityDestroyed(this);
		}
		if (getHeader() != null) {
			getHeader().cleanUp();
		}
		header = null;
		headerView = null;
		if (footer != null) {
			footer.cleanUp();
		}
		footer = null;

		// the shut down is over once the last screen is finishing
		if (shutDown && (isTaskRoot() || openActivities.size() <= 0) && isFinishing()) {
			shutDown = false;
		}
	}

	public static boolean oneOrMoreOpenActivities() {
		return openActivities.size() > 0;
	}

	public static boolean revertToLastOpenActivity(Context ctx) {
		// An empty list returns false without starting anything.
		if (openActivities.size() < 1) {
			return false;
		} else {
			synchronized (openActivities) {
				// The newest registered screen's original intent is restarted with CLEAR_TOP,
				// which brings that screen back in the task and finishes the screens above it.
				Intent intent = openActivities.get(openActivities.size() - 1).getIntent();
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ctx.startActivity(intent);
				return true;
			}
		}
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// The order is fixed. preOnCreate registers the screen and applies the layout before the
		// subclass builds its views, and postOnCreate relies on those views existing.
		preOnCreate(savedInstanceState);
		doOnCreate(savedInstanceState);
		postOnCreate(savedInstanceState);
	}

	protected void preOnCreate(Bundle savedInstanceState) {
		preOnCreate(this);
	}
	
	/**
	 * This is static so that activities outside this hierarchy can run the same setup. They should
	 * then also call registerAsClosedScreen themselves when destroyed.
	 */
	public static void preOnCreate(Activity instance) {
		registerAsOpenScreen(instance);		

		PluginControl.applyLayout(instance);
		PluginControl.applyBrandingSpecifics(instance);

		// The package name and the accessibility setup are applied again for every screen created.
		// The AudioManager is fetched only once.
		DefaultOptions.PACKAGE_NAME = instance.getApplication().getPackageName();
		AccessibilityGateway.init(instance.getApplicationContext());
		if (audioManager == null) {
			audioManager = (AudioManager) instance.getSystemService(Context.AUDIO_SERVICE);
		}
        instances++;
	}
	
	protected void postOnCreate(Bundle savedInstanceState) {
		// Decorate screen with header title.
		if(showHeader()) {
			header = PluginOptions.getHeaderFactory().createHeader(this);
		}

		if (getHeader() != null && showHeader()) {
			headerView = getHeader().getView();
			((FrameLayout) findViewById(ResourceTranslator.getWidgetId("header_spacer"))).addView(headerView);
			// Header button 2 opens the map screen with "pickFakePos" set to true.
			getHeader().showButton(IHeader.BUTTON_SET_USER_POSITION, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = MapScreenIntentFactory.createMapScreenIntent(getBaseContext());
					intent.putExtra("pickFakePos", true);
					startActivity(intent);
				}
			});

		}

		// Decorate screen with footer.
		footer = PluginOptions.getFooterFactory().createFooter(this);
		if (footer != null) {
			((FrameLayout) findViewById(ResourceTranslator.getWidgetId("footer_spacer"))).addView(footer.getView());
		}


		Animator.instance().start();
		// main part of the super method executed at the end, since some methods might already have to be called at an
		// early stage
		super.onCreate(savedInstanceState);
		if (PluginOptions.getCallbackReceiver() != null) {
			PluginOptions.getCallbackReceiver().handleActivityCreated(this);
		}
		// The sensor manager is obtained only here, after the platform onCreate, and onResume
		// relies on it.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		
		ScreenOnOffReceiver.instance().registerIfNecessary(this);
		
		// A screen opened during a shutdown is finished right away, but it still goes through
		// onDestroy and is unregistered there.
		if(shutDown) {
			finish();
		}
	}

	/**
	 * Cleans up everything in your back stack until the main screen again.
	 * 
	 * Close all your traces.
	 */
	public static void returnToMainDeck() {
		// finish() does not remove entries from the list, because removal happens later in
		// onDestroy. The index loop therefore visits every entry once. Every ValtevoAutonavi
		// instance stays open.
		synchronized (openActivities) {
			for (int i = 0; i < openActivities.size(); i++) {
				// Keep the main overview screen open
				if (openActivities.get(i) instanceof ValtevoAutonavi) {
					continue;
				} else {
					openActivities.get(i).finish();
				}
			}
		}
	}

	/**
	 * Finishes all open activities.
	 */
	public static void closeAllActivities() {
		synchronized (openActivities) {
			for (int i = 0; i < openActivities.size(); i++) {
				openActivities.get(i).finish();
			}
		}
		// The Animator is stopped only by closeAllActivities and closeAllButMe, and not by
		// returnToMainDeck.
		Animator.instance().end();
	}

	public static void closeAllButMe(Activity exceptMe) {
		synchronized (openActivities) {
			for (int i = 0; i < openActivities.size(); i++) {
				Activity nowAc = openActivities.get(i);
				if (nowAc != exceptMe) {
					nowAc.finish();
				}
			}
		}
		Animator.instance().end();
	}

	/**
	 * The application context of the oldest open screen is used. When no screen is registered, the
	 * method falls back to ValtevoApplication's context.
	 */
	public static Context getAppContext() {
		Context ctx = null;
		synchronized (openActivities) {
			if (openActivities.size() > 0) {
				ctx = openActivities.get(0).getApplicationContext();
			}
		}
		if (ctx == null) {
			// no open activity: fall back to the application's context
			ctx = ValtevoApplication.getAppContext();
		}
		return ctx;
	}

	@Override
	protected void onStop() {
		// The receiver is notified before the platform onStop runs.
		if (PluginOptions.getCallbackReceiver() != null) {
			PluginOptions.getCallbackReceiver().handleActivityStopped(this);
		}
		super.onStop();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private static float bearing = 0;

	@Override
	public void onSensorChanged(SensorEvent event) {
		// For example, with the default granularity of 20, a reading of 47.3 gives (int)(2.365) =
		// 2, so the truncated value is 40. bearingChanged fires only when that value differs from
		// the last one. A reading of 59.9 also gives 40 and is ignored.
		float targetAccurary = getDesiredCompassGranularity();
		float directionReal = event.values[0];
		float directionTruncated = ((int) (directionReal / targetAccurary)) * targetAccurary;
		if (directionTruncated != bearing) {
			// bearing is static. A change already recorded by one screen is not reported again to
			// another screen that is listening.
			bearingChanged(event); // invoke override of user
			bearing = directionTruncated;
		}

		if (getHeader() != null) {
			// The calibration warning is requested only once a compass listener has been
			// registered and the event's accuracy is SENSOR_STATUS_UNRELIABLE or lower.
			getHeader().compassNeedsCalibration(
					(compassActive && event.accuracy <= SensorManager.SENSOR_STATUS_UNRELIABLE) ? true : false);
		}
	}

	public static float getBearing() {
		return bearing;
	}

	public static boolean isCompassActive() {
		return compassActive;
	}

	protected IHeader getHeader() {
		return header;
	}

	/**
	 * Shortcut for getting the string with the designated resource name.
	 */
	protected String getString(String resourceName) {
		// The resource is looked up by name through ResourceTranslator, not by a generated id.
		return getResources().getString(ResourceTranslator.getStringId(resourceName));
	}
}
