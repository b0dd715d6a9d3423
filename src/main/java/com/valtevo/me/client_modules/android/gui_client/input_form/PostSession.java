/*
 * The post being composed: the event it is about (set by the screen that opens the comment or
 * input form), its text and the chosen picture. setPicture decodes the picture scaled down to at
 * most MAX_PICTURE_SIDE pixels and shows it in the open FormDialog.
 */
package com.valtevo.me.client_modules.android.gui_client.input_form;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;

import java.io.IOException;
import java.io.InputStream;

/**
 * All state is static and shared by the dialogs and the activity's result handling; each accessor
 * locks on the class.
 */
public class PostSession {

    static final int MAX_PICTURE_SIDE = 640;

    private static IPushEvent event;
    /**
     * The text starts as "" rather than null, so a fresh form's setText receives an empty string.
     */
    private static String text = "";
    private static Bitmap picture;
    private static FormDialog form;

    /** starts a new post about the event */
    public static synchronized void start(IPushEvent postEvent) {
        event = postEvent;
        text = "";
        // The open form is left registered, because its lifetime is tracked by FormDialog.onStart
        // and onStop, not by the session.
        picture = null;
    }

    public static synchronized IPushEvent getEvent() {
        return event;
    }

    static synchronized String getText() {
        return text;
    }

    static synchronized void setText(String nuText) {
        text = nuText;
    }

    static synchronized Bitmap getPicture() {
        return picture;
    }

    static synchronized void setForm(FormDialog openForm) {
        form = openForm;
    }

    public static void setPicture(Activity a, Uri pictureUri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // This first pass reads only the size into bounds.outWidth and outHeight; the stream
            // is opened again for the real decode because the first one has been consumed.
            bounds.inJustDecodeBounds = true;
            decode(a, pictureUri, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // The sample size doubles while the decoded long side would still be at least 640. For
            // example, a 3000x2000 picture gives 1500, then 750, both at least 640, and stops at
            // 375, so it is decoded at 1/4 (750x500).
            while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_PICTURE_SIDE) {
                options.inSampleSize *= 2;
            }
            // decodeStream returns null for data it cannot decode; passing null on clears the
            // picture and hides it in the form.
            setPicture(a, decode(a, pictureUri, options));
        } catch (IOException e) {
            Log.w("PostSession", "cannot read the picture " + pictureUri + ": " + e);
        }
    }

    private static Bitmap decode(Activity a, Uri pictureUri, BitmapFactory.Options options) throws IOException {
        InputStream in = a.getContentResolver().openInputStream(pictureUri);
        // A null stream becomes an IOException, so the caller's log covers it too.
        if (in == null) throw new IOException("no stream");
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    public static void setPicture(Activity a, Bitmap nuPicture) {
        // Continuing the example, 750x500 gives a scale of 640/750, about 0.853, so the result is
        // 640x427. Pictures whose long side is 640 or less keep their size.
        if (nuPicture != null && Math.max(nuPicture.getWidth(), nuPicture.getHeight()) > MAX_PICTURE_SIDE) {
            float scale = (float) MAX_PICTURE_SIDE / Math.max(nuPicture.getWidth(), nuPicture.getHeight());
            nuPicture = Bitmap.createScaledBitmap(nuPicture, Math.round(nuPicture.getWidth() * scale), Math.round(nuPicture.getHeight() * scale), true);
        }
        final FormDialog openForm;
        // The picture and the form are read under the class lock together, so a form that stops at
        // the same moment is either seen with the new picture or not seen at all.
        synchronized (PostSession.class) {
            picture = nuPicture;
            openForm = form;
        }
        if (openForm != null) {
            // showPicture touches views, so it is posted to the UI thread whichever thread called.
            // It reads the session again, so it shows the picture that is current when it runs.
            a.runOnUiThread(new Runnable() {
                public void run() {
                    openForm.showPicture();
                }
            });
        }
    }
}
