/*
 * A content block that supplies one title string.
 */
package com.valtevo.me.client_modules.shared.gui.content;

public interface ITitleContentBlock extends IContentBlock {

    String getTitle();
}
