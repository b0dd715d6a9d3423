/*
 * A content controller that turns a channel's metadata into its channel object.
 */
package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.content_core.CoreChannel;
import com.valtevo.trax.shared.content.personal.PersonalService;
import com.valtevo.trax.shared.json.JSONObject;

public interface IContentStackElement {

    /**
     * @return the annotated channel, or null if this element is not responsible for it
     */
    CoreChannel annotate(PersonalService requested, JSONObject channelJson, int indexInRequest, boolean lastChannelOfBulk);
}
