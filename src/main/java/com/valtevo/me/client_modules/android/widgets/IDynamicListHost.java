/*
 * The surface a DynamicListView paints on and gets its input and size from.
 */
package com.valtevo.me.client_modules.android.widgets;

public interface IDynamicListHost extends IValtevoViewHost {

    /** called by the list's constructor, so the host can hand input and size changes to it */
    void setList(DynamicListView list);

    int getWidth();

    int getHeight();

    /** D-pad focus comes back from an embedded Android view to the list */
    void reclaimFocus();

    void bringToFront();

    void cleanUp();
}
