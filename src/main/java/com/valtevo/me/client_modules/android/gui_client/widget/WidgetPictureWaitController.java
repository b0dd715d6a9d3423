/*
 * Returns a widget's picture from the shared picture cache when it has already loaded; otherwise
 * it registers a listener that asks the active WidgetControlService to redraw that widget once the
 * picture changes. The redraw is posted through mainThreadHandler, which defaults to the main
 * looper.
 */
package com.valtevo.me.client_modules.android.gui_client.widget;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.IPictureController;
import com.valtevo.me.client_modules.shared.gui.IPluginController;

public class WidgetPictureWaitController
{

	/**
	 * can be set to control the thread to execute the
	 * IPictureChangeListener.pictureChanged (...).
	 * 
	 * If null it is initialized to be created from Looper.getMainLooper ()
	 */
	public static Handler mainThreadHandler = null;

	/**
	 * 
	 * @param url
	 * @param widgetID
	 * @return the bitmap or null if data not immediately available.
	 */
	public static Bitmap getPicture(String url, int widgetID)
	{
		Bitmap bitmap = null;
		if (url != null)
		{
			// check availability of picture in cache
			IPluginController ppc = PushPluginController.instance();
			IPictureController picControl = ppc.getPictureController();
			ILoadedPicture pic = picControl.getPicture(url);
			// A null from the picture controller means nothing can be loaded now, so the widget
			// stays without a picture and no listener is added.
			if(pic == null){
			    Log.d("Valtevo Widget Service", "[WidgetPictuerWaitController] Core not running. Aborted");
				return null;
			}
			if (pic.hasFinishedLoading())
			{
				bitmap = (Bitmap) pic.picture();
			} else
			{
				// Returning null here makes the caller draw without the picture, and the listener
				// redraws the widget later, when the picture changes.
				pic.addPictureChangedListener(new WidgetPicChangeListener(pic,
						widgetID));
			}
		}
		return bitmap;
	}

	protected static void refreshWidget(int widgetID)
	{
		// When no service instance is active, the refresh is simply dropped.
		WidgetControlService activeInstance = WidgetControlService
				.getActiveInstance();
		if (activeInstance != null)
		{
			activeInstance.updateWidget(widgetID);
		}
	}

	static class WidgetPicChangeListener implements IPictureChangedListener
	{
		final int widgetID;

		public WidgetPicChangeListener(ILoadedPicture pic, int widgetID)
		{
			this.widgetID = widgetID;
			if (pic.hasFinishedLoading())
			{
				pic.removePictureChangedListener(this);
				refreshWidget(widgetID);
			}
		}

		@Override
		public void pictureChanged(final ILoadedPicture picture)
		{
			if (mainThreadHandler == null)
			{
				mainThreadHandler = new Handler(Looper.getMainLooper());
				// bind the handler to the UI thread
			}
			mainThreadHandler.post(new Runnable()
			{

				@Override
				public void run()
				{
					refreshWidget(widgetID);
					// The listener removes itself after the refresh, so later changes to the same
					// picture no longer trigger redraws for this widget.
					picture.removePictureChangedListener(WidgetPicChangeListener.this);
				}
			});
		}
	}
}
