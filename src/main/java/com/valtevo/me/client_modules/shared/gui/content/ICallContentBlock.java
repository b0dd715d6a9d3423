/*
 * Marker for type 5 content blocks; adds nothing to IContentBlock.
 */
package com.valtevo.me.client_modules.shared.gui.content;

public interface ICallContentBlock extends IContentBlock {
}
