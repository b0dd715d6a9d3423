/*
 * A content block whose action is a share action.
 */
package com.valtevo.me.client_modules.shared.gui.content;

public interface IShareContentBlock extends IContentBlock {

    IShareAction getAction();
}
