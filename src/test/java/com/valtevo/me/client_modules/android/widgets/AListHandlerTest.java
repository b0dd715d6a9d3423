/*
 * Checks AListHandler's repopulation and the loading icon of its load-more row. A minimal Handler
 * subclass serves a list the test replaces and makes a DataRow for each element; after each
 * repopulateView the main looper is idled and the rows are compared by their data. Rows whose data
 * stays must be reused as the same instance, and rows whose data leaves must be cleaned up. The
 * icon test checks that one whole animation frame is drawn, and that activating the icon view
 * redraws it.
 */
package com.valtevo.me.client_modules.android.widgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;

import com.valtevo.me.client_modules.android.gui_client.vlist_screen.IRowFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AListHandlerTest {

    @Test
    public void repopulationKeepsAddsAndRemovesRows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewListHost host = new ViewListHost(activity);
        activity.setContentView(host);
        DynamicListView list = new DynamicListView(host);
        // The handler fills the list it is given, so rows are read back from the list.
        Handler handler = new Handler(activity, list);

        handler.data = Arrays.<Object>asList("a", "b", "c");
        handler.repopulateView(false);
        shadowOf(Looper.getMainLooper()).idle();
        IDynamicListRow[] before = list.getRows();
        assertArrayEquals(new Object[]{"a", "b", "c"}, dataOf(before));

        // "b" stays, "a" and "c" leave, and "d" is new; the kept "b" row moves from index 1 to 0.
        handler.data = Arrays.<Object>asList("b", "d");
        handler.repopulateView(false);
        shadowOf(Looper.getMainLooper()).idle();
        IDynamicListRow[] after = list.getRows();
        assertArrayEquals(new Object[]{"b", "d"}, dataOf(after));
        assertSame("kept", before[1], after[0]);
        assertTrue("removed rows cleaned up", ((DataRow) before[0]).cleaned && ((DataRow) before[2]).cleaned);
    }

    /** the icon of the handler's load-more row */
    @Test
    public void loadingIconDrawsWholeFramesAndStartsWhenActivated() {
        Context c = RuntimeEnvironment.getApplication();
        LoadingIcon icon = new LoadingIcon(c);
        icon.setActive(true);
        // One-element array so the overridden drawBitmap can hand back the source rectangle it was
        // given.
        Rect[] source = new Rect[1];
        icon.paintYourself(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                source[0] = new Rect(src);
            }
        }, new Rect(0, 0, 100, 100));
        // A left edge that is a multiple of the icon width, with a width of exactly one icon,
        // means one whole frame: with width 32 the left edge is 0, 32, 64 and so on.
        assertEquals(0, source[0].left % icon.getWidth());
        assertEquals(icon.getWidth(), source[0].width());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingIconView view = new LoadingIconView(activity);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared after the first layout, so only an invalidation caused by setActive counts.
        shadowOf(view).clearWasInvalidated();
        view.setActive(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("redrawn to start the animation", shadowOf(view).wasInvalidated());
    }

    private static Object[] dataOf(IDynamicListRow[] rows) {
        Object[] ret = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            ret[i] = ((DataRow) rows[i]).data;
        }
        return ret;
    }

    /**
     * Serves the test's list as the current data and never offers to load more, so no load-more
     * row is added.
     */
    static class Handler extends AListHandler {
        java.util.List<Object> data = new ArrayList<Object>();

        Handler(Context c, DynamicListView list) {
            super(c, list, new IRowFactory() {
                @Override
                public IHandledRow createRow(Context c, DynamicListView list, Object data) {
                    return new DataRow(data);
                }
            });
        }

        @Override
        protected ArrayList<Object> getCurrentData() {
            // Returns a new copy on each call, so the handler's list stays separate from the field
            // the test replaces.
            return new ArrayList<Object>(data);
        }

        @Override
        protected String getEmptyMessage() {
            return "";
        }

        @Override
        protected boolean canLoadMoreElements() {
            return false;
        }

        @Override
        protected Object getMoreElementsTriggerTag() {
            return null;
        }

        @Override
        protected void loadMoreElements(Object triggerTag) {
        }

        @Override
        public void onClicked(IDynamicListRow clickedRow) {
        }
    }
}
