/*
 * Told once a channel has been annotated with its metadata.
 */
package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.content_core.CoreChannel;

public interface IPostAnnotator {

    void postAnnotateChannel(CoreChannel annotatedChannel);
}
