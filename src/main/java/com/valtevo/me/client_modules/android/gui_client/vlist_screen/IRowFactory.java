/*
 * Makes the rows an AListHandler shows for its data. The rows must also be ADynamicListRows,
 * which the handler adds to its list; the animation methods are those of AAnimatedRow.
 */
package com.valtevo.me.client_modules.android.gui_client.vlist_screen;

import android.content.Context;

import com.valtevo.me.client_modules.android.widgets.DynamicListView;

public interface IRowFactory {

    IHandledRow createRow(Context c, DynamicListView list, Object data);

    interface IHandledRow {

        Object getData();

        /** whether the row shows the given datum */
        boolean contains(Object data);

        void shortcutAnimation();

        void abortRemoving();

        void postponeAnimation(long nanos);

        void removeYourself();
    }
}
