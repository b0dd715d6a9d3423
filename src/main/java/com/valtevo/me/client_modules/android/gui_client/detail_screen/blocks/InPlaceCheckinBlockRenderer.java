/*
 * Renders one detail-screen row for checking in to the event given at construction. The row
 * switches between a not-logged-in, a loading and a logged-in section according to the social
 * controller's state and the block's checkin status. The constructor inflates the row and wires
 * its click listeners, and doUpdateAppearance, reached through updateAppearance, picks the visible
 * sections, buttons and hint and passes friend ids to updateSocialContent. Tapping the checkin row
 * calls expand to reveal the message form, whose buttons either cancel through compact or send
 * through doCheckin, which also compacts and refreshes. An optional expanding listener can veto
 * expansion, and doCleanUp drops it together with the context.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.IExpandingListener;
import com.valtevo.me.client_modules.android.tools.AqLog;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.ICheckinContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.social.ICheckinInfo;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;

import java.util.ArrayList;

/**
 * BlockRenderer for displaying checkin i.e. with attendance list and a checkin
 * button for checkin. When the button gets pushed the View will change to the
 * expanded mode where a checkin can be done.
 * 
 */

public class InPlaceCheckinBlockRenderer extends ASocialBlockRenderer implements
        IExpandingBlock {

    /**
     * Consulted by expand before the form opens; while null, expansion is never vetoed.
     */
    private IExpandingListener expandingListener;

    public InPlaceCheckinBlockRenderer(Context c, ViewGroup rootView,
            ICheckinContentBlock checkinBlock, IPushEvent event) {
        super(event, c);
        block = checkinBlock;
        setContentView(createLayout(c), rootView);

        // The lookup reads view, so it must follow setContentView, which receives the layout built
        // by createLayout.
        View infoButton = view
                .findViewById(ResourceTranslator.getWidgetId("no_checkin_info"));
        infoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                noCheckinInfoClicked(v);
            }
        });
    }

    /**
     * doUpdateAppearance shows the no_checkin_info hint only when canCheckin() is 1 but
     * canCheckinNow() is false, so this toast explains why the checkin button is missing.
     */
    protected void noCheckinInfoClicked(View v) {
        Context c = v.getContext();
        Toast.makeText(c,
                ResourceTranslator.getString(c, "too_far_away_to_checkin"),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Inflates without a parent so the row can be attached later by setContentView. The handler
     * fields used here are instance field initializers, which run after super() and before the
     * constructor body, so they are already set when the constructor calls this method. The avatar
     * container is stored in the inherited friendAvatars field.
     */
    protected View createLayout(Context c) {
        LayoutInflater inflater = (LayoutInflater) c
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View result = inflater.inflate(
                ResourceTranslator.getLayoutId("aq_row_checkin_in_place"),
                null);
        result.findViewById(ResourceTranslator.getWidgetId("row_checkin")).setOnClickListener(
                this.checkinButtonHandler);
        result.findViewById(ResourceTranslator.getWidgetId("row_login")).setOnClickListener(
                this.loginButtonHandler);
        result.findViewById(ResourceTranslator.getWidgetId("button_do_checkin_cancel"))
                .setOnClickListener(this.checkinCancelButtonHandler);
        result.findViewById(ResourceTranslator.getWidgetId("button_do_checkin")).setOnClickListener(
                this.doCheckinButtonHandler);

        friendAvatars = (LinearLayout) result
                .findViewById(ResourceTranslator.getWidgetId("row_avatar_container"));

        return result;
    }

    /**
     * The checkin, cancel and send handlers all do nothing when no event was passed, so a row
     * built with a null event never expands, collapses or sends.
     */
    protected View.OnClickListener checkinButtonHandler = new View.OnClickListener() {
        public void onClick(View v) {
            if (event != null) {
                expand();
            }
        }
    };
    protected View.OnClickListener checkinCancelButtonHandler = new View.OnClickListener() {
        public void onClick(View v) {
            if (event != null) {
                compact();
            }
        }
    };

    protected View.OnClickListener doCheckinButtonHandler = new View.OnClickListener() {
        public void onClick(View v) {
            if (event != null) {
                doCheckin();
            }
        }
    };

    protected View.OnClickListener loginButtonHandler = new View.OnClickListener() {

        // Casts the context to Activity, so the context given to the constructor must be an
        // Activity or this throws ClassCastException.
        public void onClick(View v) {
            ((Activity) InPlaceCheckinBlockRenderer.this.context)
                    .showDialog(ValtevoActivity.DIALOG_ID_FACEBOOK_LOGIN);
        }
    };

    @Override
    public ICheckinContentBlock getBlock() {
        return (ICheckinContentBlock) block;
    }

    /**
     * Appearance is recomputed as soon as the row is placed in a list; expand later needs this
     * containerList for scrolling.
     */
    @Override
    public void setContainerList(DynamicListView list) {
        super.setContainerList(list);
        this.updateAppearance();
    }

    /**
     * Chooses one of three sections. If getFacebookState() is not 2, only the not-logged-in
     * section shows and the row's click listener is cleared. Otherwise canCheckin() decides: 0
     * shows the loading section and stops, 1 shows the logged-in section, and any other value
     * hides the block but still runs the button and avatar setup below.
     */
    @Override
    protected void doUpdateAppearance() {
        if (this.block != null) {

            ISocialController socialCtrl = PushPluginController.instance()
                    .getSocialController();

            if (socialCtrl.getStatus().getFacebookState() != 2) {

                view.findViewById(ResourceTranslator.getWidgetId("row_content_not_logged_in"))
                        .setVisibility(View.VISIBLE);
                view.findViewById(ResourceTranslator.getWidgetId("row_content_logged_in"))
                        .setVisibility(View.GONE);
                view.findViewById(ResourceTranslator.getWidgetId("row_content_loading"))
                        .setVisibility(View.GONE);
                this.view.setOnClickListener(null);
                postInvalidate();
            }
            else {
                // A value of 0 leaves the button, hint and avatars untouched and skips
                // setLayoutDirty.
                if (((ICheckinContentBlock) this.block).canCheckin() == 0) {
                    view.findViewById(ResourceTranslator.getWidgetId("row_content_not_logged_in"))
                            .setVisibility(View.GONE);
                    view.findViewById(ResourceTranslator.getWidgetId("row_content_logged_in"))
                            .setVisibility(View.GONE);
                    view.findViewById(ResourceTranslator.getWidgetId("row_content_loading"))
                            .setVisibility(View.VISIBLE);
                    this.view.setOnClickListener(null);
                    postInvalidate();
                }
                else {
                    if (((ICheckinContentBlock) this.block).canCheckin() == 1) {
                        view.findViewById(ResourceTranslator.getWidgetId("row_content_not_logged_in"))
                                .setVisibility(View.GONE);
                        view.findViewById(ResourceTranslator.getWidgetId("row_content_logged_in"))
                                .setVisibility(View.VISIBLE);
                        view.findViewById(ResourceTranslator.getWidgetId("row_content_loading"))
                                .setVisibility(View.GONE);
                    }
                    else {
                        /* user can't access checkin. Remove block */
                        this.hide();
                        this.view.setOnClickListener(null);
                    }

                    // Runs both for canCheckin() == 1 and for the hidden-block case.
                    Button checkinButton = (Button) view
                            .findViewById(ResourceTranslator.getWidgetId("row_checkin"));
                    View textYourCheckin = view.findViewById(ResourceTranslator.getWidgetId("row_ci_you"));
                    // Once checked in, the button and the too-far hint are replaced by the "you
                    // checked in" text.
                    if (this.getBlock().isCheckedIn() == 1) {
                        /* user has checked in. Remove button */
                        checkinButton.setVisibility(View.GONE);
                        textYourCheckin.setVisibility(View.VISIBLE);
                        view.findViewById(ResourceTranslator.getWidgetId("no_checkin_info")).setVisibility(View.GONE);
                    }
                    else {
                        /* user has not checked in. Check for button */
                        checkinButton.setVisibility(View.VISIBLE);
                        textYourCheckin.setVisibility(View.GONE);

                        // Trace: possible true and now false gives enabled false, a hidden button
                        // and a visible hint. Possible false hides the hint whatever canCheckinNow
                        // returns. The VISIBLE set just above is always overridden here.
                        boolean checkinPossible = (this.getBlock().canCheckin() == 1);
                        boolean checkinEnabled = (checkinPossible && this.getBlock().canCheckinNow());
                        checkinButton.setEnabled(checkinEnabled);
                        checkinButton.setVisibility(checkinEnabled ? View.VISIBLE : View.GONE);
                        view.findViewById(ResourceTranslator.getWidgetId("no_checkin_info"))
                                .setVisibility((!checkinPossible || checkinEnabled) ? View.GONE : View.VISIBLE);

                        AqLog.d(this, "Checkin - possible: " + checkinPossible + ", available now: " + getBlock().canCheckinNow() + ", button enabled: " + checkinEnabled);
                    }

                    /*
                     * Fill in profile pictures and connect them to this
                     * RenderBlock
                     */
                    ArrayList<String> friendIds = new ArrayList<String>();
                    // A null or empty array yields an empty id list, but the overall count is
                    // still passed on.
                    ICheckinInfo[] friendCheckinInfos = this.getBlock().getFriendCheckins();
                    if (friendCheckinInfos != null && friendCheckinInfos.length > 0) {
                        for (int i = 0; i < friendCheckinInfos.length; i++) {
                            friendIds.add(friendCheckinInfos[i].getUserId());
                        }
                    }
                    this.updateSocialContent(friendIds, this.getBlock().getOverallCheckinCount());

                    // Visibility changes above can change the row's height, so the layout is
                    // marked dirty before the redraw.
                    this.setLayoutDirty();
                    this.postInvalidate();
                }
            }
        }
    }

    /**
     * Sends the typed message with the event through the social controller, then collapses the
     * form. The refresh that follows reads isCheckedIn again, so the row shows whatever state the
     * controller now reports.
     */
    private void doCheckin() {
        if (this.event != null) {
            String message = ((TextView) view.findViewById(ResourceTranslator.getWidgetId("ed_checkin_message")))
                    .getText().toString();

            PushPluginController.instance().getSocialController()
                    .checkin(this.event, message);
            this.compact();
            this.updateAppearance();
        }
    }

    /**
     * The current user's own avatar appears only when isCheckedIn() returns 1.
     */
    @Override
    protected boolean shouldShowCurrentUserAvatar() {
        return this.getBlock().isCheckedIn() == 1;
    }

    /**
     * Nulls the context and the listener so the row holds neither after cleanup, then lets the
     * superclass finish its own cleanup.
     */
    @Override
    protected void doCleanUp() {
        this.context = null;
        this.expandingListener = null;
        super.doCleanUp();
    }

    /**
     * Returns true only when the form went from hidden to shown. A veto returns false and leaves
     * the view untouched. If the form is already open, it returns false but still hides the
     * checkin button, relayouts and scrolls. containerList must have been set through
     * setContainerList, or the scroll throws NullPointerException.
     */
    @Override
    public boolean expand() {
        boolean abort = false;
        boolean result = false;
        if (this.expandingListener != null) {
            abort = (!this.expandingListener.beforeExpanding(this));
        }

        if (!abort) {
            result = true;
            View checkin_block = view.findViewById(ResourceTranslator.getWidgetId("checkin_block"));
            if (checkin_block.getVisibility() == View.GONE) {
                checkin_block.setVisibility(View.VISIBLE);
            }
            else {
                result = false;
            }
            this.view.findViewById(ResourceTranslator.getWidgetId("row_checkin")).setVisibility(
                    View.GONE);

            super.layoutDirty();
            this.postInvalidate();

            this.containerList.scrollToRow(this);
        }

        return result;
    }

    /**
     * Returns true only when the form was visible. It always makes row_checkin visible whatever
     * doUpdateAppearance chose; doCheckin follows with updateAppearance, which sets the button
     * again. No listener is consulted.
     */
    @Override
    public boolean compact() {
        boolean result = true;

        View checkin_block = view.findViewById(ResourceTranslator.getWidgetId("checkin_block"));
        if (checkin_block.getVisibility() == View.VISIBLE) {
            checkin_block.setVisibility(View.GONE);
        }
        else {
            result = false;
        }
        this.view.findViewById(ResourceTranslator.getWidgetId("row_checkin"))
                .setVisibility(View.VISIBLE);
        super.layoutDirty();
        postInvalidate();
        return result;
    }

    /**
     * Replaces any earlier listener; passing null turns the veto off.
     */
    public void setExpandingListener(IExpandingListener listener) {
        this.expandingListener = listener;
    }
}
