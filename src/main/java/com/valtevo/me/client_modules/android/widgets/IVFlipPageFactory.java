package com.valtevo.me.client_modules.android.widgets;

import com.valtevo.me.client_modules.android.widgets.flipview.IVFlipPage;

/**
 * The interface to a class which produces pages to be used on the {@link com.valtevo.me.client_modules.android.widgets.flipview.VerticalFlipView}.
 */
public interface IVFlipPageFactory {

    /**
     * Produces (or finds and returns) the page with the given number.
     *
     * @param pageNumber The number of the page that is to be returned
     * @return An implementation of {@link com.valtevo.me.client_modules.android.widgets.flipview.IVFlipPage} for the given page.
     */
    IVFlipPage getPage(int pageNumber);


}
