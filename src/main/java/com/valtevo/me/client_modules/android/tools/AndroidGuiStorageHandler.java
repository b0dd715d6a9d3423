/*
 * The GUI's stored settings: quick tips already shown, EULA acceptance and the branding live in
 * the shared preferences file AndroidSettings.GUI_STORAGE_FILE; raw records (the home-screen
 * widget configurations, and as the core's IStorageHandler its typed records) are files in the
 * app's private internal storage, one per key. One instance per process, made by init.
 */
package com.valtevo.me.client_modules.android.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.trax.client.IStorageHandler;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AndroidGuiStorageHandler implements IStorageHandler {

    private static final String KEY_QUICK_TIP = "quick_tip_shown_";
    private static final String KEY_EULA = "eula_accepted";
    private static final String KEY_BRANDING = "branding";

    private static AndroidGuiStorageHandler instance;

    private final Context context;
    private final SharedPreferences prefs;

    private AndroidGuiStorageHandler(Context c) {
        context = c;
        prefs = c.getSharedPreferences(AndroidSettings.GUI_STORAGE_FILE, Context.MODE_PRIVATE);
    }

    /**
     * @return the handler of c's application, made on the first call
     */
    public static synchronized AndroidGuiStorageHandler init(Context c) {
        Context app = c.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new AndroidGuiStorageHandler(app);
        }
        return instance;
    }

    /**
     * @return the handler made by init, or null before the first init
     */
    public static AndroidGuiStorageHandler instance() {
        return instance;
    }

    public boolean getQuickTipShown(byte tipId) {
        return prefs.getBoolean(KEY_QUICK_TIP + tipId, false);
    }

    public void setQuickTipShown(byte tipId) {
        prefs.edit().putBoolean(KEY_QUICK_TIP + tipId, true).commit();
    }

    public boolean getEulaAccepted() {
        return prefs.getBoolean(KEY_EULA, false);
    }

    public void setEulaAccepted(boolean accepted) {
        prefs.edit().putBoolean(KEY_EULA, accepted).commit();
    }

    /**
     * @return the stored branding, or DefaultOptions.BRANDING when none was stored
     */
    public String getBranding() {
        return prefs.getString(KEY_BRANDING, DefaultOptions.BRANDING);
    }

    public void storeBranding(String branding) {
        prefs.edit().putString(KEY_BRANDING, branding).commit();
    }

    /**
     * @return the record stored under the key, or null when there is none or it can't be read
     */
    public byte[] readRawFromInternal(String key) {
        FileInputStream in = null;
        try {
            in = context.openFileInput(key);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            AqLog.e(this, "Can't read " + key + ": " + e);
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Stores the record under the key; null deletes it.
     */
    public void writeRawToInternal(String key, byte[] data) {
        if (data == null) {
            context.deleteFile(key);
            return;
        }
        FileOutputStream out = null;
        try {
            out = context.openFileOutput(key, Context.MODE_PRIVATE);
            out.write(data);
        } catch (IOException e) {
            AqLog.e(this, "Can't write " + key + ": " + e);
        } finally {
            close(out);
        }
    }

    @Override
    public byte[] read(String key, byte storageType) {
        return readRawFromInternal(storageType + "_" + key);
    }

    @Override
    public void store(String key, byte[] data, byte storageType) {
        writeRawToInternal(storageType + "_" + key, data);
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
