/*
 * A view row that rolls open (appear) and shut (hide) by animating its shown height between 0 and
 * its full height; hideImmediately shuts it without animation.
 */
package com.valtevo.me.client_modules.android.widgets;

public abstract class AExpandingListRow extends AViewContainerRow {

    private boolean hidden = false;

    public void appear() {
        hidden = false;
        animateTo(1f);
    }

    public void hide() {
        hidden = true;
        animateTo(0f);
    }

    public void hideImmediately() {
        hidden = true;
        jumpTo(0f);
    }

    public boolean isHidden() {
        return hidden;
    }
}
