/*
 * What a FlipView page gets from its flip view: the page area and redraws of its own slot.
 */
package com.valtevo.me.client_modules.android.widgets;

public interface IFlipPageHost extends IValtevoViewHost {

    int getMyTop(FlipView.IFlipPage page);

    int getMyBottom(FlipView.IFlipPage page);

    int getMyWidth(FlipView.IFlipPage page);

    int getMyHeight(FlipView.IFlipPage page);

    void invalidateMe(FlipView.IFlipPage page);
}
