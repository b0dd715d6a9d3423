/*
 * Fades a view in (making it VISIBLE first) or out (GONE at the end). Asking for the state it is
 * already in, or fading towards, does nothing.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.view.View;

public class ViewFader {

    private static final long FADE_TIME = 300;

    private final View view;
    private boolean shown;

    public ViewFader(View view) {
        this.view = view;
        shown = view.getVisibility() == View.VISIBLE;
    }

    public void show() {
        if (!shown) {
            shown = true;
            view.animate().cancel();
            if (view.getVisibility() != View.VISIBLE) {
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
            }
            view.animate().alpha(1f).setDuration(FADE_TIME);
        }
    }

    public void hide() {
        if (shown) {
            shown = false;
            view.animate().cancel();
            view.animate().alpha(0f).setDuration(FADE_TIME).withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (!shown) {
                        view.setVisibility(View.GONE);
                    }
                }
            });
        }
    }
}
