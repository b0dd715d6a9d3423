/*
 * A content block that supplies one text string.
 */
package com.valtevo.me.client_modules.shared.gui.content;

public interface ITextContentBlock extends IContentBlock {

    String getText();
}
