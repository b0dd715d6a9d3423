package com.valtevo.me.client_modules.shared.gui.content;

import com.valtevo.me.client_modules.shared.gui.social.IAttendInfo;

public interface IEventContentBlock extends IContentBlock {

    boolean hasTimingInfo();

    /** 1 = attending is possible. */
    byte canAttend();

    /** 0 none, 1 yes, 2 no, 3 maybe. */
    byte isAttended();

    IAttendInfo[] getFriendAttendInfos();

    int getAttendCount(byte attendType);

    /** Each entry {startMs, endMs}; never null. */
    long[][] getRanges();

    /** Never null. */
    long[] getDates();
}
