/*
 * A list row showing a focusable Android view. D-pad keys go to the view first; when the view
 * doesn't take an up or down key, the selection moves on to the neighbouring row of the list.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

public class AndroidViewRowWrapper extends AViewContainerRow {

    public AndroidViewRowWrapper(View content, ViewGroup rootView) {
        setContentView(content, rootView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (super.onKeyDown(keyCode, event)) {
            return true;
        }
        if (containerList != null && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            return containerList.reclaimFocus(this, (byte) 1);
        }
        if (containerList != null && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            return containerList.reclaimFocus(this, (byte) 3);
        }
        return false;
    }
}
