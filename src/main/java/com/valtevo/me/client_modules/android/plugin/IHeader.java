/*
 * Contract for a header view shown above content lists. The list side shows or hides a left-hand
 * button chosen by one of the byte constants, and displays a title, service, image or loading
 * state. The header also receives the hosting activity's resume and pause calls.
 */
package com.valtevo.me.client_modules.android.plugin;

import android.view.View;

import com.valtevo.me.client_modules.shared.gui.content.IService;

/**
 * Used to provide an instance of a custom header to content lists.
 *
 */
public interface IHeader 
{
	
	/**
	 * Button type for the map; like the other constants it is passed to showButton and hideButton
	 * to pick the button.
	 */
	public static final byte BUTTON_TYPE_MAP = 1;
	
	/**
	 * this means that the user should be asked whether he wants to set his location here
	 */
	public static final byte BUTTON_SET_USER_POSITION = 2;
	
	/**
	 * this means that the user should be asked whether he wants to log in to Facebook
	 */
	public static final byte BUTTON_FACEBOOK_LOGIN = 3;
	
	/**
	 * this means that the service (channel) should be set as a favorite
	 */
	public static final byte BUTTON_SET_FAVORITE = 4;
	
	/**
	 * this means that the service (channel) should be removed as a favorite
	 */
	public static final byte BUTTON_UNSET_FAVORITE = 5;
	
	/**
	 * Must be called in {@link android.app.Activity#onResume Activity#onResume()}.
	 */
	public void onResume();
	
	/**
	 * Must be called in {@link android.app.Activity#onPause Activity#onPause()}.
	 */
	public void onPause();
	
	/**
	 * Hides the button at the <b>left side</b> of the header.
	 * @param buttonType	the button type. Should be one of the static constants of this class.
	 */
	public void hideButton(byte buttonType);
	
	/**
	 * Shows one of the possible buttons at the <b>left</b> side of the header.
	 * @param buttonType	the button type. Should be one of the static constants of this class.
	 * @param d	the listener that will be called when the button is clicked.
	 * @return	<code>true</code> if the button type is known and the showing was successful, <code>false</code>otherwise.
	 * @see {@link IHeader#BUTTON_TYPE_MAP BUTTON_TYPE_MAP}
	 */
	public boolean showButton(byte buttonType, View.OnClickListener d);
	
	public View getView();
	
	/**
	 * The show methods report success as a boolean, as showButton documents for unknown button
	 * types.
	 */
	public boolean showTitle(String title);
	
	/**
	 * showLoadingDone is the counterpart that ends the state started by showLoading.
	 */
	public boolean showLoading();
	public void showLoadingDone();
	
	public boolean showService(IService service);
	public void cleanUp();

	public void setMsgTitle(String receiver);

	public void showImage(String location);

	public void setStatusIconClickListener(View.OnClickListener l);
	
	public void compassNeedsCalibration(boolean needsCalibration);
	public void hideCompassWarning();
	
}
