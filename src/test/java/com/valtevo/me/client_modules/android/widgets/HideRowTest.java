/*
 * Checks that a HideRow starts at zero height, grows toward its payload's height while appearing
 * and ends at it, and that it can hide at once when it has no payload. layOut simulates each
 * frame: it idles the main looper so the row's posted animation step runs, then measures the row
 * and lays it out at its new height.
 */
package com.valtevo.me.client_modules.android.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HideRowTest {

    @Test
    public void appearRollsOpenToThePayloadHeight() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        HideRow row = new HideRow(c);
        View payload = new View(c);
        payload.setMinimumHeight(120);
        row.setContentView(payload);
        // The 550 ms wait below must outlast this duration for the row to reach the payload's full
        // 120 px.
        row.setAppearDuration(500 * 1000 * 1000);
        layOut(row);
        // Not yet appeared: the row measures 0 px tall though its payload asks for 120.
        assertEquals(0, row.getMeasuredHeight());

        row.appear();
        layOut(row);
        assertTrue("still rolling open", row.getMeasuredHeight() < 120);

        Thread.sleep(550);
        layOut(row);
        assertEquals(120, row.getMeasuredHeight());

        // Laid out at x 20, y 30 in its parent; the payload's left is still 0 because child
        // positions are relative to the row.
        row.layout(20, 30, 500, 150);
        assertEquals("the payload sits at the row's own origin", 0, payload.getLeft());
    }

    @Test
    public void hidesImmediatelyWithoutAPayload() {
        HideRow row = new HideRow(RuntimeEnvironment.getApplication());
        layOut(row);
        row.appear();
        // hideImmediately follows appear with no frame in between, on a row that has no content
        // view.
        row.hideImmediately();
        assertTrue(row.isHidden());
    }

    /** one frame: the row's posted animation step asks for a new layout, which a parent then runs */
    private static void layOut(HideRow row) {
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly 480 px wide and at most 800 px tall, so the row's own height decides the
        // measured height.
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        row.layout(0, 0, 480, row.getMeasuredHeight());
    }
}
