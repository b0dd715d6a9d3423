/*
 * Presents an event's check-in data as a content block of type 8, passing counts, check-in states
 * and friends' check-ins straight through from the wrapped ISocialInfo. canCheckinNow is the only
 * logic computed here: it compares the controller's latest position with the event's map position.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.ICheckinContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.social.ICheckinInfo;
import com.valtevo.me.client_modules.shared.gui.social.ISocialInfo;
import com.valtevo.trax.shared.coordref.WGS84;
import com.valtevo.trax.shared.shape.Coord;

public class GuiCheckinContentBlock implements ICheckinContentBlock {

    private ISocialInfo socialInfo;
    private final IPushEvent event;

    public GuiCheckinContentBlock(final ISocialInfo socialInfo, final IPushEvent event) {
        this.socialInfo = socialInfo;
        this.event = event;
    }

    public int getOverallCheckinCount() {
        return socialInfo.getOverallCheckinCount();
    }

    public byte canCheckin() {
        return socialInfo.canCheckin();
    }

    public byte isCheckedIn() {
        return socialInfo.isCheckedIn();
    }

    public byte getType() {
        return 8;
    }

    public IAction getAction() {
        return null;
    }

    public String getLabel() {
        return null;
    }

    /**
     * Returns true only when a position is known, the event has a map position, and the fast WGS84
     * distance between them is strictly below MAX_CHECKIN_DISTANCE. If either position is null,
     * the result stays false.
     */
    public boolean canCheckinNow() {
        boolean result = false;

        // USE_FAKE_POSITION_FOR_CHECKIN selects getLatestPosition instead of
        // getLatestRealPosition. In that mode, the log below fires on every call.
        final Coord latestRealPosition
                = DefaultOptions.USE_FAKE_POSITION_FOR_CHECKIN //
                        ? PushPluginController.instance().getLatestPosition()
                        : PushPluginController.instance().getLatestRealPosition();

        if (DefaultOptions.USE_FAKE_POSITION_FOR_CHECKIN) {
            // quick'n'dirty way to notify the debugging user that we're using
            // fake
            // coordinates
            CoreLog.e("[GuiCheckinContentBlock] **** "
                    //
                    + "TEST-MODE using fake-position instead of real position"
                    + " ****");
        }

        if (latestRealPosition != null) {
            final Coord mapPosition = event.getMapPosition();
            if (mapPosition != null
                    && WGS84.getInstance().getDistanceFast(latestRealPosition, mapPosition) < DefaultOptions.MAX_CHECKIN_DISTANCE) result = true;
        }
        return result;
    }

    public ICheckinInfo[] getFriendCheckins() {
        return socialInfo.getFriendCheckins();
    }

}
