/*
 * The check-in form for one event (extras "serviceId" and "startEvent"): a message field and a
 * check-in button. Not logged in to Facebook, the button opens the login dialog; too far from the
 * event, it shows a notice; otherwise it checks in with the message and closes the screen.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.ICheckinContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;

/**
 * The event is looked up again from the intent extras on every resume and kept for the button
 * handler.
 */
public class CheckinScreen extends ValtevoActivity {

	private IPushEvent event;

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {
		setTitle(ResourceTranslator.getStringId("checkin_screen"));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceTranslator.getLayoutId("aq_checkin"));
		getWindow().setBackgroundDrawable(new ColorDrawable(PluginColors.background));

		findViewById(ResourceTranslator.getWidgetId("button_checkin")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkinPressed();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A missing serviceId extra gives -1, which is looked up like any other id. No service or
		// no matching event closes the screen.
		IService service = PushPluginController.instance().getServiceToId(getIntent().getLongExtra("serviceId", -1L));
		event = service == null ? null : service.getEvent(getIntent().getStringExtra("startEvent"));
		if (event == null) {
			closeMe();
			return;
		}
		// Asks the core to complete the event's data each time the screen comes back.
		PushPluginController.instance().requestPushEventCompletion(event);
		((TextView) findViewById(ResourceTranslator.getWidgetId("do_checkin_title"))).setText(event.getHeadline());
	}

	private void checkinPressed() {
		// Ignores a click that arrives while no event was found, before the screen has closed.
		if (event == null) {
			return;
		}
		ISocialController sc = PushPluginController.instance().getSocialController();
		// Any Facebook state other than 2 opens the login dialog instead of checking in. The
		// screen stays open and the typed message stays in the field.
		if (sc.getStatus().getFacebookState() != 2) {
			showDialog(DIALOG_ID_FACEBOOK_LOGIN);
		} else if (canCheckinNow()) {
			String message = ((TextView) findViewById(ResourceTranslator.getWidgetId("ed_checkin_message"))).getText().toString();
			sc.checkin(event, message);
			// The screen closes right after the check-in call, without waiting for its result.
			closeMe();
		} else {
			Toast.makeText(this, ResourceTranslator.getString(this, "too_far_away_to_checkin"), Toast.LENGTH_SHORT).show();
		}
	}

	private boolean canCheckinNow() {
		// Only the first check-in content block decides. An event without one can never be checked
		// in, so the user gets the too-far notice.
		for (IContentBlock block : event.getContent()) {
			if (block instanceof ICheckinContentBlock) {
				return ((ICheckinContentBlock) block).canCheckinNow();
			}
		}
		// Reached only when the event has no check-in block.
		return false;
	}

	@Override
	protected void fillMenu(Menu menu) {
	}
}
