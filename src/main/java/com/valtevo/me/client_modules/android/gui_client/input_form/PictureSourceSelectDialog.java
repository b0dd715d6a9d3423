/*
 * Lets the user take the post's picture with the camera (request 526) or pick it from the gallery
 * (request 525); ValtevoActivity.onActivityResult hands the result to PostSession. The camera writes
 * to the default temporary file, unless no external storage is mounted (hasPicTakeBug): then it
 * returns the picture in the result's "data" extra.
 */
package com.valtevo.me.client_modules.android.gui_client.input_form;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;

import java.io.File;

public class PictureSourceSelectDialog extends Dialog {

    private static final String TMP_FILE_NAME = "post_picture.jpg";

    public PictureSourceSelectDialog(final Activity a) {
        super(a);
        setOwnerActivity(a);
        setTitle(ResourceTranslator.getString(a, "dialog_title_picture_source_select"));
        setContentView(ResourceTranslator.getLayoutId("aq_pic_source_select"));
        findViewById(ResourceTranslator.getWidgetId("but_camera")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (!hasPicTakeBug()) {
                    File target = new File(getDefaultTmpFilePath());
                    target.delete();
                    camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(target));
                }
                start(a, camera, ValtevoActivity.REQUEST_CODE_PICTURE_CAMERA);
            }
        });
        findViewById(ResourceTranslator.getWidgetId("but_gallery")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
                gallery.setType("image/*");
                start(a, gallery, ValtevoActivity.REQUEST_CODE_PICTURE_GALLERY);
            }
        });
        findViewById(ResourceTranslator.getWidgetId("but_cancel")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });
    }

    private void start(Activity a, Intent intent, int requestCode) {
        dismiss();
        try {
            a.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.w("PictureSourceSelectDialog", "no activity for " + intent + ": " + e);
        }
    }

    /** true where the camera cannot write a file for us (no external storage mounted) */
    public static boolean hasPicTakeBug() {
        return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getDefaultTmpFilePath() {
        return new File(Environment.getExternalStorageDirectory(), TMP_FILE_NAME).getPath();
    }

    /** where some cameras put the picture instead: the public pictures folder */
    public static String getFallbackTmpFilePath() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), TMP_FILE_NAME).getPath();
    }
}
