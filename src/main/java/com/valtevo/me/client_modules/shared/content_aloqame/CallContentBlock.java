/*
 * A call block (type 5): its action holds the "tel:" URL.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.ICallContentBlock;

public class CallContentBlock extends ContentBlock implements ICallContentBlock {

    public CallContentBlock(String label, IAction action) {
        super((byte) 5, label, action);
    }
}
