/*
 * Shows a one-time tip dialog for a given tip id and records that it was shown, both in a static
 * cache and through AndroidGuiStorageHandler. shouldShowQuicktip loads a tip's stored flag lazily,
 * then answers from the cache. Building the dialog marks the tip as shown, so closing it with back
 * also counts as seen. The OK button marks it again and dismisses the dialog.
 */
package com.valtevo.me.client_modules.android.gui_client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.tools.AndroidGuiStorageHandler;
import com.valtevo.me.client_modules.android.tools.Utilities;

public class QuickTipDialog extends Dialog {

	/**
	 * Tip IDs double as indexes into quickTipsShown, which has seven entries, so any ID outside
	 * 0..6 throws ArrayIndexOutOfBoundsException.
	 */
	public static final byte QUICK_TIP_FIRST_MAIN_DECK = 0;
	public static final byte QUICK_TIP_FIRST_FAVORITE = 1;
	public static final byte QUICK_TIP_FIRST_SERVICES = 2;
	public static final byte QUICK_TIP_FIRST_MAP = 3;
	public static final byte QUICK_TIP_FIRST_FAKE_POSITION_SET = 4;
	public static final byte QUICK_TIP_FIRST_RETURN_TO_REAL_POSITION = 6;

	/**
	 * Cached shown state per quick tip.
	 */
	private static byte[] quickTipsShown = new byte[7];

	/**
	 * ID of the tip shown by this dialog, marked again when OK is pressed.
	 */
	private byte screen = -1;

	/**
	 * Determines, if the quicktip is supposed to get shown or not.
	 */
	public static boolean shouldShowQuicktip(Context c, byte quickTip) {

		// Storage is read only while the cached entry still equals Utilities.UNKNOWN; after that
		// the cached YES/NO answers. The method returns true only for NO.
		if(quickTipsShown[quickTip] == Utilities.UNKNOWN) {
			AndroidGuiStorageHandler storageHandler = AndroidGuiStorageHandler.init(c);
			quickTipsShown[quickTip] = (byte) (storageHandler.getQuickTipShown(quickTip)
					? Utilities.YES : Utilities.NO);
		}

		return quickTipsShown[quickTip] == Utilities.NO;
	}

	public QuickTipDialog(Activity context, byte quickTipID) {
        super(context);

        screen = quickTipID;

        setOwnerActivity(context);
        setCancelable(true);
        // Back cancels the dialog, but touches outside it do not.
        setCanceledOnTouchOutside(false);
        setTitle(ResourceTranslator.getString(context, "dialog_title_quicktip"));
        setContentView(ResourceTranslator.getLayoutId("aq_quicktip"));

        Button okButton = (Button) findViewById(ResourceTranslator.getWidgetId("but_ok"));
        okButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                okPressed();
            }
        });

        okButton.setText(context.getString(android.R.string.ok));

        // The custom white-on-button style applies only when PluginLayout.GENERIC_DIALOGS is
        // false.
        if(!PluginLayout.GENERIC_DIALOGS) {
	        okButton.setTextColor(Color.WHITE);
	        okButton.setBackgroundResource(ResourceTranslator.getDrawableId("aq_action_select_button"));
        }

        // Each ID fills either the text or, for the services tip, the image. An ID with no branch
        // leaves the layout's default content.
        if (quickTipID == QUICK_TIP_FIRST_MAIN_DECK) {
        	((TextView) findViewById(ResourceTranslator.getWidgetId("quicktip_text")))
        		.setText(String.format(ResourceTranslator.getString(context, "quicktip_maindeck"),
        				ValtevoApplication.getAppName()));
        } else if (quickTipID == QUICK_TIP_FIRST_FAVORITE) {
        	((TextView) findViewById(ResourceTranslator.getWidgetId("quicktip_text")))
        		.setText(ResourceTranslator.getString(context, "quicktip_first_favorite"));
        }  else if (quickTipID == QUICK_TIP_FIRST_SERVICES) {
        	((ImageView) findViewById(ResourceTranslator.getWidgetId("quicktip_image")))
        		.setImageResource(ResourceTranslator.getDrawableId("aq_quicktip_services"));
    	} else if (quickTipID == QUICK_TIP_FIRST_MAP) {
        	((TextView) findViewById(ResourceTranslator.getWidgetId("quicktip_text")))
        		.setText(ResourceTranslator.getString(context, "quicktip_map_screen"));
    	} else if (quickTipID == QUICK_TIP_FIRST_RETURN_TO_REAL_POSITION) {
        	((TextView) findViewById(ResourceTranslator.getWidgetId("quicktip_text")))
        		.setText(ResourceTranslator.getString(context, "quicktip_back_to_real_position"));
    	} else if (quickTipID == QUICK_TIP_FIRST_FAKE_POSITION_SET) {
        	((TextView) findViewById(ResourceTranslator.getWidgetId("quicktip_text")))
        		.setText(ResourceTranslator.getString(context, "quicktip_first_fake_position_set"));
    	}

        // Marked shown as soon as the dialog is built, before the user sees it.
        doNotShowAgain(screen);
    }

	/**
	 * Updates the cache and persistent storage together, so shouldShowQuicktip returns false from
	 * now on without reading storage again.
	 */
	public void doNotShowAgain(byte quickTipId) {
		quickTipsShown[quickTipId] = Utilities.YES;
		AndroidGuiStorageHandler.init(getContext()).setQuickTipShown(quickTipId);
	}

    private void okPressed() {
        doNotShowAgain(screen);
        dismiss();
    }
}
