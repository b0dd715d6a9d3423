/*
 * Renders an event's attendance row: timing text built from the block's ranges or dates, an
 * attendance status label, an RSVP button and friend avatars. doUpdateAppearance fills these in,
 * and cannotAttend decides whether the social section and the RSVP button appear. Tapping RSVP
 * calls expand to show the attend actions. The yes, no and maybe buttons each send a state byte
 * through setAttendState, then compact and refresh, while cancel only compacts. An optional
 * expanding listener can veto expansion and is cleared together with the context in doCleanUp.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.IExpandingListener;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IEventContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.social.IAttendInfo;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;

import java.util.ArrayList;

/**
 * BlockRenderer for displaying list attendances i.e. with friend's attendance
 * list and member list. Displays a text with the timing information of the
 * event and a button to indicate whether the user attends the event or not. When
 * the button gets pushed the View will change to the expanded mode when the
 * user can decide whether she will attend or not.
 * 
 */
public class InPlaceEventBlockRenderer extends ASocialBlockRenderer implements
        IExpandingBlock {

    /**
     * Caps the timing text; ranges or dates beyond the seventh are not shown.
     */
    private static final int MAX_DATE_LINES = 7;

    /**
     * The three colours match attend states 1, 2 and 3 in the status switch of doUpdateAppearance.
     */
    private static final int TEXT_COLOR_ATTEND_YES = Color.argb(255, 0, 210, 0);
    private static final int TEXT_COLOR_ATTEND_NO = Color.RED;
    private static final int TEXT_COLOR_ATTEND_MAYBE = Color.BLUE;
    private IExpandingListener expandingListener;

    public InPlaceEventBlockRenderer(Context c, ViewGroup rootView,
            IEventContentBlock block, IPushEvent event) {
        super(event, c);

        this.block = block;

        setContentView(createLayout(c), rootView);
    }

    /**
     * As in the constructor order, the handler fields are initialized before this runs. The cancel
     * button keeps the widget id button_do_checkin_cancel from the layout.
     */
    protected View createLayout(Context c) {
        LayoutInflater inflater = (LayoutInflater) c
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View result = inflater.inflate(
                ResourceTranslator.getLayoutId("aq_row_attend_in_place"),
                null);

        result.findViewById(ResourceTranslator.getWidgetId("row_rsvp")).setOnClickListener(
                this.rsvpButtonHandler);
        result.findViewById(ResourceTranslator.getWidgetId("button_do_checkin_cancel"))
                .setOnClickListener(this.rsvpCancelButtonHandler);
        result.findViewById(ResourceTranslator.getWidgetId("button_do_attend_maybe"))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        InPlaceEventBlockRenderer.this.attendMaybeClicked();
                    }
                });
        result.findViewById(ResourceTranslator.getWidgetId("button_do_attend_yes")).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        InPlaceEventBlockRenderer.this.attendYesClicked();

                    }
                });

        result.findViewById(ResourceTranslator.getWidgetId("button_do_attend_no")).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        InPlaceEventBlockRenderer.this.attendNoClicked();

                    }
                });

        friendAvatars = (LinearLayout) result
                .findViewById(ResourceTranslator.getWidgetId("row_avatar_container"));

        return result;
    }

    /**
     * The three click methods differ only in the byte sent: 2 for no, 1 for yes and 3 for maybe.
     * The status switch in doUpdateAppearance matches these same values. compact runs before
     * updateAppearance, and the refresh then sets the RSVP button and the label once more.
     */
    private void attendNoClicked() {
        this.setAttendState((byte) 2);
        this.compact();
        this.updateAppearance();
    }

    private void attendYesClicked() {
        this.setAttendState((byte) 1);
        this.compact();
        this.updateAppearance();
    }

    private void attendMaybeClicked() {
        this.setAttendState((byte) 3);
        this.compact();
        this.updateAppearance();
    }

    /**
     * With no event nothing is sent, but the calling click method still compacts and refreshes.
     */
    private void setAttendState(byte attendState) {
        if (this.event != null) {
            PushPluginController.instance().getSocialController()
                    .attend(this.event, attendState);
        }
    }

    /**
     * Unlike the checkin row, these handlers do not check event before expanding or compacting.
     */
    protected View.OnClickListener rsvpButtonHandler = new View.OnClickListener() {
        public void onClick(View v) {
            expand();
        }
    };
    protected View.OnClickListener rsvpCancelButtonHandler = new View.OnClickListener() {
        public void onClick(View v) {
            compact();
        }
    };

    /**
     * Does nothing once doCleanUp has nulled the context. The date line is always set, to the
     * timing text or a default string. The social section and the RSVP button are hidden whenever
     * cannotAttend returns true.
     */
    @Override
    protected void doUpdateAppearance() {
        if (context != null) {
            TextView dateDetails = (TextView) view.findViewById(ResourceTranslator.getWidgetId("row_dates"));

            // buildTimingText reads event.getTimeZone(), so an event must be present whenever the
            // block has timing info.
            if (((IEventContentBlock) block).hasTimingInfo()) {
                dateDetails.setText(buildTimingText());
            }
            else {
                dateDetails.setText(ResourceTranslator.getString(context,
                        "details_row_attend_content_default"));
            }

            if (this.cannotAttend()) {
                view.findViewById(ResourceTranslator.getWidgetId("row_content_social")).setVisibility(
                        View.GONE);
                view.findViewById(ResourceTranslator.getWidgetId("row_rsvp")).setVisibility(
                        View.GONE);
                this.view.setOnClickListener(null);
            }
            else {
                view.findViewById(ResourceTranslator.getWidgetId("row_content_social")).setVisibility(
                        View.VISIBLE);
                view.findViewById(ResourceTranslator.getWidgetId("row_rsvp")).setVisibility(
                        View.VISIBLE);

                Button rsvpButton = (Button) view.findViewById(ResourceTranslator.getWidgetId("row_rsvp"));
                // This branch runs only when cannotAttend returned false, which requires
                // canAttend() == 1, so the button always ends up enabled here.
                rsvpButton.setEnabled(this.getBlock().canAttend() == 1);

                TextView attendText = (TextView) view
                        .findViewById(ResourceTranslator.getWidgetId("row_attend_status"));
                byte attendState = getBlock().isAttended();

                // Maps states 1, 2 and 3 to text and colour, and any other value empties the text.
                // Only 0 hides the label, so a value such as 4 leaves a visible empty label.
                switch (attendState) {
                case 1:
                    attendText.setText(ResourceTranslator.getStringId("details_row_attend_type_yes"));
                    attendText.setTextColor(TEXT_COLOR_ATTEND_YES);
                    break;
                case 2:
                    attendText.setText(ResourceTranslator.getStringId("details_row_attend_type_no"));
                    attendText.setTextColor(TEXT_COLOR_ATTEND_NO);
                    break;
                case 3:
                    attendText.setText(ResourceTranslator.getStringId("details_row_attend_type_maybe"));
                    attendText.setTextColor(TEXT_COLOR_ATTEND_MAYBE);
                    break;
                default:
                    attendText.setText("");
                    break;
                }
                if (attendState == 0) {
                    attendText.setVisibility(View.GONE);
                }
                else {
                    attendText.setVisibility(View.VISIBLE);
                }

                // Only friends whose getAttendType() is 1 are listed, and the count passed is
                // getAttendCount(1), so avatars and count cover the same attend type.
                ArrayList<String> friendIds = new ArrayList<String>();
                IAttendInfo[] friendAttendInfos = this.getBlock()
                        .getFriendAttendInfos();
                if (friendAttendInfos != null && friendAttendInfos.length > 0) {
                    for (int i = 0; i < friendAttendInfos.length; i++) {
                        if (friendAttendInfos[i].getAttendType() == 1) {
                            friendIds.add(friendAttendInfos[i].getUserId());
                        }
                    }
                }

                this.updateSocialContent(friendIds, this.getBlock()
                        .getAttendCount((byte) 1));
            }
            this.postInvalidate();

        }
    }

    /**
     * True when getFacebookState() is not 2 or canAttend() is not 1. For example, state 2 with
     * canAttend() 0 returns true and hides the social section and the RSVP button. Only a false
     * result lets the attend UI appear.
     */
    protected boolean cannotAttend() {
        ISocialController socialCtrl = PushPluginController.instance()
                .getSocialController();
        return (socialCtrl.getStatus().getFacebookState() != 2 || getBlock()
                .canAttend() != 1);
    }

    /**
     * Ranges take precedence, and dates are used only when the ranges array is empty. Each entry
     * goes on its own line, up to MAX_DATE_LINES. For example, ten ranges produce seven "start -
     * end" lines and five dates produce five lines. getRanges() must not return null, since its
     * length is read directly.
     */
    private String buildTimingText() {
        StringBuilder ret = new StringBuilder();
        IEventContentBlock b = (IEventContentBlock) block;

        long ranges[][] = b.getRanges();
        String timeZoneId = event.getTimeZone();

        if (ranges.length > 0) {
            appendRangeText(ret, ranges[0], timeZoneId);
            int lines = Math.min(ranges.length, MAX_DATE_LINES);
            for (int i = 1; i < lines; i++) {
                ret.append('\n');
                appendRangeText(ret, ranges[i], timeZoneId);
            }
        }
        else {
            if (b.getDates().length > 0) {
                ret.append(Utilities.getDateTimeString(
                        context.getApplicationContext(), b.getDates()[0],
                        timeZoneId));
                int lines = Math.min(b.getDates().length, MAX_DATE_LINES);
                for (int i = 1; i < lines; i++) {
                    ret.append('\n');
                    ret.append(Utilities.getDateTimeString(
                            context.getApplicationContext(), b.getDates()[i],
                            timeZoneId));
                }
            }
        }

        return ret.toString();
    }

    /**
     * Treats range[0] as the start and range[1] as the end, so each range needs at least two
     * elements. Both are formatted in the event's time zone.
     */
    private void appendRangeText(StringBuilder b, long range[], String timeZoneId) {
        b
                .append(
                        Utilities.getDateTimeString(context
                                .getApplicationContext(), range[0], timeZoneId))
                .append(" - ")
                .append(
                        Utilities.getDateTimeString(context
                                .getApplicationContext(), range[1], timeZoneId));
    }

    @Override
    public IEventContentBlock getBlock() {
        return (IEventContentBlock) this.block;
    }

    @Override
    protected boolean shouldShowCurrentUserAvatar() {
        // The current user's avatar appears only for attend state 1, the same state counted in
        // getAttendCount.
        return this.getBlock().isAttended() == 1;
    }

    /**
     * Nulls the context, which makes later doUpdateAppearance calls no-ops, and the listener, then
     * runs the superclass cleanup.
     */
    @Override
    protected void doCleanUp() {
        this.context = null;
        this.expandingListener = null;
        super.doCleanUp();
    }

    /**
     * Same contract as the checkin row: true only on a hidden-to-shown change, false on veto
     * without touching the view. If the block is already open, it still hides RSVP, relayouts and
     * scrolls. Here the scroll comes before the redraw, and containerList must be set or it throws
     * NullPointerException.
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
            View attendActionBlock = view.findViewById(ResourceTranslator.getWidgetId("attend_action_block"));
            if (attendActionBlock.getVisibility() == View.GONE) {
                attendActionBlock.setVisibility(View.VISIBLE);
            }
            else {
                result = false;
            }
            this.view.findViewById(ResourceTranslator.getWidgetId("row_rsvp")).setVisibility(
                    View.GONE);

            super.layoutDirty();
            this.containerList.scrollToRow(this);
            this.postInvalidate();
        }

        return result;
    }

    /**
     * Returns true only when the action block was visible. The attend message field is cleared on
     * every call, so a cancelled or finished RSVP starts empty next time.
     */
    @Override
    public boolean compact() {
        boolean result = true;

        View attendActionBlock = view.findViewById(ResourceTranslator.getWidgetId("attend_action_block"));
        if (attendActionBlock.getVisibility() == View.VISIBLE) {
            attendActionBlock.setVisibility(View.GONE);
        }
        else {
            result = false;
        }

        /* the RSVP button is only shown when attending is possible */
        if (!this.cannotAttend()) {
            this.view.findViewById(ResourceTranslator.getWidgetId("row_rsvp")).setVisibility(
                    View.VISIBLE);
        }
        ((TextView) view.findViewById(ResourceTranslator.getWidgetId("ed_attend_message"))).setText("");
        super.layoutDirty();
        postInvalidate();

        return result;
    }

    /**
     * Replaces any earlier listener; null means expand is never vetoed.
     */
    public void setExpandingListener(IExpandingListener listener) {
        this.expandingListener = listener;
    }

}
