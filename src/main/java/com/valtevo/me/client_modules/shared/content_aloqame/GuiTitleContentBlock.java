/*
 * A content block of type 10 that carries only a title string, with no action and no label. The
 * title is fixed at construction and returned unchanged, null included.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.ITitleContentBlock;

public class GuiTitleContentBlock implements ITitleContentBlock {

    private String title;

    public GuiTitleContentBlock(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public byte getType() {
        return 10;
    }

    public IAction getAction() {
        return null;
    }

    public String getLabel() {
        return null;
    }

}
