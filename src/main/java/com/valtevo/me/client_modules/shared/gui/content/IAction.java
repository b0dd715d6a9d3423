/*
 * The action a content block offers through getAction, with its type and label.
 */
package com.valtevo.me.client_modules.shared.gui.content;

public interface IAction {

    /** 0 plain link, 8 share. */
    byte getType();

    String getCustomLabel();
}
