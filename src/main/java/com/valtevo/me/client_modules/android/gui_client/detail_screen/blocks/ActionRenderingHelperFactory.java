/*
 * Label, layout, icon and Intent of an event's action. The server's action types are 0 (a link)
 * and 1 (a call); a link's URL scheme tells a call (tel:), an SMS (sms:, smsto:), a mail (mailto:)
 * or a map position (geo:) from a web page. Calls, SMS and mails are labelled with their number or
 * address unless the action has its own label; a web link without a label stays unlabeled, so the
 * page can fold it into the details row.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IUrlAction;

public class ActionRenderingHelperFactory {

	private static final int WEB = 0;
	private static final int CALL = 1;
	private static final int SMS = 2;
	private static final int MAIL = 3;
	private static final int MAP = 4;

	private static String getUrl(IAction action) {
		String url = action instanceof IUrlAction ? ((IUrlAction) action).getUrl() : null;
		return url == null ? "" : url.trim();
	}

	private static int getKind(IAction action) {
		String url = getUrl(action).toLowerCase();
		if (action.getType() == 1 || url.startsWith("tel:")) {
			return CALL;
		} else if (url.startsWith("sms:") || url.startsWith("smsto:")) {
			return SMS;
		} else if (url.startsWith("mailto:")) {
			return MAIL;
		} else if (url.startsWith("geo:")) {
			return MAP;
		}
		return WEB;
	}

	/** the URL without its scheme, e.g. the number of "tel:030 1234" */
	private static String getTarget(IAction action) {
		String url = getUrl(action);
		int colon = url.indexOf(':');
		return colon < 0 ? url : url.substring(colon + 1);
	}

	public static String getLabel(IAction action) {
		String label = action.getCustomLabel();
		if (label != null && label.length() > 0) {
			return label;
		}
		int kind = getKind(action);
		if (kind == CALL || kind == SMS || kind == MAIL) {
			return getTarget(action);
		}
		return null;
	}

	public static Intent getIntent(IAction action, Context c, IPushEvent event) {
		Intent intent;
		switch (getKind(action)) {
		case CALL:
			intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getTarget(action)));
			break;
		case SMS:
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + getTarget(action)));
			break;
		case MAIL:
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(getUrl(action)));
			intent.putExtra(Intent.EXTRA_SUBJECT, event == null ? null : event.getHeadline());
			break;
		default:
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getUrl(action)));
			break;
		}
		if (!(c instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	public static int getLayoutId(IAction action) {
		return ResourceTranslator.getLayoutId(getKind(action) == CALL ? "aq_row_action_call" : "aq_row_action_web");
	}

	public static int getIcon(IAction action) {
		switch (getKind(action)) {
		case CALL:
			return ResourceTranslator.getDrawableId("aq_action_indicator_call_");
		case SMS:
			return ResourceTranslator.getDrawableId("aq_action_indicator_chat");
		case MAIL:
			return ResourceTranslator.getDrawableId("aq_action_indicator_mail");
		case MAP:
			return ResourceTranslator.getDrawableId("aq_action_indicator_map");
		default:
			return ResourceTranslator.getDrawableId("aq_action_indicator_web");
		}
	}
}
