/*
 * The dates of an event and its attendance (type 9): the time ranges and dates come from the
 * server with the event, the attendance is read from the event's current social info.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.gui.content.IEventContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.social.IAttendInfo;

public class EventContentBlock extends ContentBlock implements IEventContentBlock {

    private final IPushEvent event;
    private final long[][] ranges;
    private final long[] dates;

    public EventContentBlock(IPushEvent event, String label, long[][] ranges, long[] dates) {
        super((byte) 9, label, null);
        this.event = event;
        this.ranges = ranges;
        this.dates = dates;
    }

    public boolean hasTimingInfo() {
        return ranges.length > 0 || dates.length > 0;
    }

    public byte canAttend() {
        return event.getSocialInfo().canAttend();
    }

    public byte isAttended() {
        return event.getSocialInfo().isAttended();
    }

    public IAttendInfo[] getFriendAttendInfos() {
        return event.getSocialInfo().getFriendAttends();
    }

    public int getAttendCount(byte attendType) {
        return event.getSocialInfo().getAttendCount(attendType);
    }

    public long[][] getRanges() {
        return ranges;
    }

    public long[] getDates() {
        return dates;
    }
}
