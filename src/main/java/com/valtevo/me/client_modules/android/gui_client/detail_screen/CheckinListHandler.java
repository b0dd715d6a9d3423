/*
 * Drives a list of friends' checkins or friends' attendances for one event, and showCheckins
 * chooses which. Rows come from an inline factory that wraps each data object in a
 * CheckinAttendListRow on the plain background color. After repopulate binds an event, the handler
 * listens for changes in that event's service through the plugin controller. When a change
 * arrives, it rebuilds the list and its empty message, and cleanUp stops the listening. The list
 * never pages, because the load-more hooks report nothing to load.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen;

import android.app.Activity;
import android.content.Context;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.social.FacebookUtils;
import com.valtevo.me.client_modules.android.gui_client.vlist_screen.IRowFactory;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.tools.AqLog;
import com.valtevo.me.client_modules.android.widgets.AListHandler;
import com.valtevo.me.client_modules.android.widgets.ColorDrawable;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.social.IAttendInfo;
import com.valtevo.me.client_modules.shared.gui.social.ICheckinInfo;

import java.util.ArrayList;

public class CheckinListHandler extends AListHandler implements IEventListener {
    private CheckinsListScreen cs;
    private IPushEvent         event;
    /**
     * This flag is read on every data fetch, click and empty-message call, so set it through
     * setShowCheckins before repopulate, or the first load shows the other list.
     */
    private boolean            showCheckins;

    public CheckinListHandler(CheckinsListScreen csPara, DynamicListView listView) {
        super(csPara, listView, new IRowFactory() {

            @Override
            public IHandledRow createRow(Context c, DynamicListView list, Object data) {
                CheckinAttendListRow ret = new CheckinAttendListRow(c, list, data);
                ret.setBackground(new ColorDrawable(PluginColors.background));
                return ret;
            }
        });
        cs = csPara;
    }

    @Override
    protected boolean canLoadMoreElements() {
        return false;
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
        cs = null;
        // Unregistering here stops change callbacks from reaching a handler whose screen is gone.
        PushPluginController.instance().removeEventListener(this);
    }

    @Override
    protected String getEmptyMessage() {
        Context context;
        if (cs != null) {
            context = cs.getApplicationContext();
        } else {
            context = ValtevoApplication.getAppContext();
        }

        // The "loading" string stays until an event with social info and a nonzero canCheckin() is
        // present; after that the message names whichever empty list showCheckins selects.
        if ((event != null) && (event.getSocialInfo() != null)
                && event.getSocialInfo().canCheckin() != 0) {
            if (showCheckins) {
                return ResourceTranslator.getString(context, "no_friends_checkins");
            }
            return ResourceTranslator.getString(context, "no_friends_attending");
        }
        return ResourceTranslator.getString(context, "loading");
    }

    @Override
    public void handleBulkEventChange(IService inService, IPushEvent[] removedEvents,
            IPushEvent[] newEvents) {
    }

    @Override
    public void handleEventChanged(IPushEvent changedEvent, IService inService, byte changeType) {
        // Only change types 0, 1 and 2 trigger a refresh. changedEvent is not compared with the
        // bound event, so any such change in the service rebuilds this list.
        if ((changeType == 2)
                || (changeType == 1)
                || (changeType == 0)) {
            updateEmptyMessage();
            repopulateView(true);
        }

    }

    @Override
    public void handleEventRemoved(IPushEvent removed, IService inService) {
    }

    @Override
    public void handleNewEvent(IPushEvent newEvent, IService inService) {
    }

    @Override
    protected ArrayList<Object> getCurrentData() {
        // Returns a new list on each call; a null event, social info or array gives an empty list
        // rather than null.
        ArrayList<Object> ret = new ArrayList<>();
        if ((event != null) && (event.getSocialInfo() != null)) {
            if (showCheckins) {
                ICheckinInfo checkins[] = event.getSocialInfo().getFriendCheckins();
                if (checkins != null) {
                    for (ICheckinInfo nowCom : checkins) {
                        ret.add(nowCom);
                    }
                }
            } else {
                IAttendInfo[] attendInfos = event.getSocialInfo().getFriendAttends();
                if (attendInfos != null) {
                    for (IAttendInfo nowAttend : attendInfos) {
                        ret.add(nowAttend);
                    }
                }
            }
        }
        return ret;
    }

    @Override
    protected Object getMoreElementsTriggerTag() {
        return null;
    }

    @Override
    public void onClicked(IDynamicListRow clickedRow) {
        if (clickedRow instanceof IRowFactory.IHandledRow) {
            String userID = null;
            Object data = ((IRowFactory.IHandledRow) clickedRow).getData();
            // The data type must match the current mode; a row whose data does not match yields no
            // user ID, and the click is ignored.
            if (this.showCheckins && (data instanceof ICheckinInfo)) {
                userID = ((ICheckinInfo) data).getUserId();
            } else if (!this.showCheckins && (data instanceof IAttendInfo)) {
                userID = ((IAttendInfo) data).getUserId();
            }
            Context c = listView.getHost().getContext();
            // Opening the user page needs an Activity to start from, so any other context type
            // does nothing.
            if ((userID != null) && (c instanceof Activity)) {
                FacebookUtils.showFacebookUserPage((Activity) listView.getHost().getContext(),
                        userID);
            }
        }
    }

    public void repopulate(IPushEvent event) {
        if (event == null) {
            // A null event is logged and handed to ValtevoActivity.closeMe instead of being bound.
            AqLog.w(this, "Repopulate with null event. closed!");
            ValtevoActivity.closeMe(cs);
        } else {
            IPluginController ppc = PushPluginController.instance();
            // Removing before adding keeps repeated repopulate calls from registering this handler
            // twice, and it moves the registration to the new event's service.
            ppc.removeEventListener(this);
            this.event = event;
            ppc.addEventListener(this, ppc.getServiceToId(event.getSubscriptionId()));

            repopulateView(false);
            updateEmptyMessage();
        }
    }

    public void setShowCheckins(boolean showCheckins) {
        this.showCheckins = showCheckins;
    }

    private void updateEmptyMessage() {
        // After cleanUp cs is null and the update is skipped; otherwise runOnUiThread makes the
        // list view change on the UI thread, whichever thread calls this.
        if (cs != null) {
            cs.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    listView.setEmptyMessage(getEmptyMessage());

                }
            });
        }

    }

    @Override
    protected void loadMoreElements(Object tag) {
    }

}
