package com.valtevo.me.client_modules.shared.gui.content;

import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;

public interface IAddressContentBlock extends IContentBlock {

    /** Null while the address is not known yet. */
    IAddress getAddressInfo();

    boolean isStillFetching();
}
