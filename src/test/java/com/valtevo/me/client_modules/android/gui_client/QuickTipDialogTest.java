/*
 * Checks that QuickTipDialog remembers a shown tip in memory and in storage: once the tip is
 * shown, shouldShowQuicktip turns false and stays false after the in-memory cache is replaced,
 * while a different tip is still due.
 */
package com.valtevo.me.client_modules.android.gui_client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuickTipDialogTest {

    @Test
    public void tipIsShownOnceAndNotAgainAfterARestart() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        byte tip = QuickTipDialog.QUICK_TIP_FIRST_MAP;
        assertTrue(QuickTipDialog.shouldShowQuicktip(activity, tip));

        new QuickTipDialog(activity, tip).show();
        assertFalse(QuickTipDialog.shouldShowQuicktip(activity, tip));

        forgetCache();
        // With the cache cleared, only storage can answer false here.
        assertFalse("remembered in storage", QuickTipDialog.shouldShowQuicktip(activity, tip));
        assertTrue(QuickTipDialog.shouldShowQuicktip(activity, QuickTipDialog.QUICK_TIP_FIRST_FAVORITE));
    }

    /** a new process starts without the in-memory cache */
    @After
    public void forgetCache() throws Exception {
        // Through reflection the static quickTipsShown gets a new zero-filled array; as @After
        // this also runs after the test, so the cache does not carry over.
        java.lang.reflect.Field cache = QuickTipDialog.class.getDeclaredField("quickTipsShown");
        cache.setAccessible(true);
        cache.set(null, new byte[7]);
    }
}
