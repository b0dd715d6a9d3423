package com.valtevo.me.client_modules.shared.gui.content;

public interface IContentBlock {

    /** 1 review, 2 action with text, 3 text and pictures, 4 comments, 5 call, 6 address, 7 share, 8 check-in, 9 event, 10 title. */
    byte getType();

    IAction getAction();

    String getLabel();
}
