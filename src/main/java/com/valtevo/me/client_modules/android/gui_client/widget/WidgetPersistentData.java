/*
 * Keeps each home-screen widget's WidgetConfig in a process-wide Hashtable that is loaded lazily
 * from internal storage on the first public call and written back on every change. Storage is
 * split into one index record, which lists every widget ID with its service ID, and one record per
 * widget that holds the full configuration under a key derived from the ID. Every public method
 * first runs checkForFirstStart, so the storage handler exists before any write and the table is
 * never read before it is loaded. The index is rewritten only when a widget is added or removed,
 * while the per-widget record is rewritten on every set.
 */
package com.valtevo.me.client_modules.android.gui_client.widget;

import android.content.Context;
import android.util.Log;

import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.android.tools.AndroidGuiStorageHandler;
import com.valtevo.trax.shared.io.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class WidgetPersistentData
{

	private WidgetPersistentData()
	{
	}

	/**
	 * Written at the head of the index, and an index carrying any other value is discarded on
	 * load. The per-widget records carry no version of their own, so the field order in
	 * readWidgetConfig and writeWidgetConfig must change together, and raising this number is what
	 * makes old indexes be dropped.
	 */
	private static final short SERIALIZING_VERSION = 9;

	private static final String STORAGE_KEY_INDEX = WidgetPersistentData.class
			.getCanonicalName() + "index";

	/**
	 * Per-widget keys are this prefix plus the decimal widget ID, so widget 42 is stored under the
	 * canonical class name followed by "wid_42".
	 */
	private static final String STORAGE_KEY_CONFIG_PREFIX = WidgetPersistentData.class
			.getCanonicalName() + "wid_";

	/**
	 * Guards the one-time load and is only read and cleared inside the synchronized
	 * checkForFirstStart.
	 */
	private static boolean firstStart = true;

	/**
	 * Maps widget ID to its live config object; because these objects are shared, getWidgetConfig
	 * hands out clones.
	 */
	private static Hashtable<Integer, WidgetConfig> widgetConfigs = new Hashtable<Integer, WidgetConfig>(
			4);

	private static synchronized void checkForFirstStart(Context c)
	{
		if (firstStart)
		{
			// writeIndex and writeWidgetConfig call AndroidGuiStorageHandler.instance() without a
			// Context, so the handler must be created here before the first write.
			if (AndroidGuiStorageHandler.instance() == null)
			{
				AndroidGuiStorageHandler.init(c);
			}
			// The empty prefix means the keys are exactly STORAGE_KEY_INDEX and
			// buildStorageKey(id).
			widgetConfigs = loadWidgetData(c, STORAGE_KEY_INDEX, "");
			firstStart = false;
		}
	}

	/**
	 * Loads the index of widgetID->serviceID mappings stored under the given
	 * indexKey and reads the configurations stored with the given prefix. If
	 * the stored index has another serializing version, its entries are
	 * deleted.
	 * 
	 */
	private static Hashtable<Integer, WidgetConfig> loadWidgetData(Context c,
			String indexKey, String prefix)
	{
		final Hashtable<Integer, WidgetConfig> nuWidgetConfigs = new Hashtable<Integer, WidgetConfig>(4);
		final AndroidGuiStorageHandler storageHandler = AndroidGuiStorageHandler
				.init(c);
		final byte[] rawBytes = storageHandler.readRawFromInternal(indexKey);
		if (rawBytes == null || rawBytes.length <= 0)
		{
			Log.i(AndroidSettings.LOG_TAG,
					"[WidgetPersistentData] No index found!");
			return nuWidgetConfigs;
		}
		final ByteArrayInputStream byteIn = new ByteArrayInputStream(rawBytes);
		final DataInputStream inStream = new DataInputStream(byteIn);
		try
		{
			// Index layout is a short version, a short count, then count pairs of an int widget ID
			// and a long service ID; two widgets make 2 + 2 + 2 × 12 = 28 bytes.
			final short storedVersion = inStream.readShort();
			final short indexSize = inStream.readShort();

			if (storedVersion != SERIALIZING_VERSION)
			{
				Log.e(AndroidSettings.LOG_TAG,
						"Serialized configs are out of date. Deleting /ignoring!");
				for (int i = 0; i < indexSize; ++i)
				{
					storageHandler.writeRawToInternal(
							(prefix + buildStorageKey(inStream.readInt())),
							null);
					inStream.readLong();
				}
			} else
			{
				for (int i = 0; i < indexSize; ++i)
				{
					final int currentWidgetID = inStream.readInt();
					final long currentServiceID = inStream.readLong();
					final WidgetConfig nuConfig = readWidgetConfig(
							currentWidgetID, storageHandler,prefix);
					// If the per-widget record is missing or unreadable, the widget still gets a
					// config built only from the index's service ID, so a damaged record does not
					// unbind the widget from its service.
					if (nuConfig != null)
					{
						nuWidgetConfigs.put(nuConfig.getWidgetID(),
								nuConfig);
					} else
					{
						final WidgetConfig fallbackConfig = new WidgetConfig(
								currentWidgetID);
						fallbackConfig.setServiceID(currentServiceID);
						nuWidgetConfigs.put(currentWidgetID, fallbackConfig);
						Log.e(AndroidSettings.LOG_TAG,
								"[WidgetPersistentData] error when loading config for "
										+ currentWidgetID
										+ ", fallback with "
										+ currentServiceID
										);
					}
				}
			}
		} catch (IOException e)
		{
			// An EOF or other read error stops parsing early, and any entries already put are kept
			// and returned.
			e.printStackTrace();
		} finally
		{
			try
			{
				inStream.close();
			} catch (IOException e)
			{
				/** unimportant */
			}
		}
		return nuWidgetConfigs;
	}

	/**
	 * @return an array of all configurations. Hint: This is not cloned data,
	 *         thus do not modify it!
	 * 
	 */
	public static synchronized WidgetConfig[] getAllWidgetConfigs(Context c)
	{
		checkForFirstStart(c);
		// The size is taken together with the enumeration under the class lock, and the array
		// holds the live config objects, not copies.
		final Enumeration<WidgetConfig> elements = widgetConfigs.elements();
		final int l = widgetConfigs.size();
		final WidgetConfig[] ret = new WidgetConfig[l];
		for (int i = 0; i < l; ++i)
		{
			ret[i] = elements.nextElement();
		}
		return ret;
	}

	private static synchronized void updateIndex()
	{
		writeIndex(widgetConfigs, STORAGE_KEY_INDEX);
	}

	private static void writeIndex(Hashtable<Integer, WidgetConfig> configs,
			String storageKey)
	{
		final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		final DataOutputStream outStream = new DataOutputStream(byteOut);
		// Each pair is the int key followed by the long service ID of its config, matching what
		// loadWidgetData reads back.
		final Enumeration<Integer> keys = configs.keys();
		final int count = configs.size();
		try
		{
			outStream.writeShort(SERIALIZING_VERSION);
			outStream.writeShort(count);
			while (keys.hasMoreElements())
			{
				final Integer nowKey = keys.nextElement();
				outStream.writeInt(nowKey);
				outStream.writeLong(configs.get(nowKey).getServiceID());
			}
			outStream.flush();
			final AndroidGuiStorageHandler storageHandler = AndroidGuiStorageHandler
					.instance();
			// instance() is used without a Context and relies on checkForFirstStart having created
			// the handler.
			storageHandler
					.writeRawToInternal(storageKey, byteOut.toByteArray());
		} catch (IOException e)
		{
			Log.e(AndroidSettings.LOG_TAG,
					"[WidgetPersistentData] ERROR when writing index!.");
			e.printStackTrace();
		} finally
		{
			try
			{
				outStream.close();
			} catch (IOException e)
			{
			}
		}
	}

	private static String buildStorageKey(int widgetID)
	{
		return STORAGE_KEY_CONFIG_PREFIX + widgetID;
	}

	/**
	 * Loads widget configuration for the given id, if data present. If no
	 * configuration could be read null is returned.
	 */
	private static WidgetConfig readWidgetConfig(int storedWidgetID,
			AndroidGuiStorageHandler storageHandler, String prefix)
	{
		if (storageHandler != null)
		{
			byte[] data = storageHandler
					.readRawFromInternal(prefix
							+ buildStorageKey(storedWidgetID));
			// A null or empty record yields null, which lets loadWidgetData fall back to the index
			// entry.
			if (data != null && data.length >= 1)
			{
				final ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
				final DataInputStream inStream = new DataInputStream(byteIn);
				try
				{
					// Fields are read in exactly the order writeWidgetConfig writes them, and the
					// widget ID comes from the record itself rather than from the index.
					final WidgetConfig config = new WidgetConfig(inStream.readInt());
					config.setServiceID(inStream.readLong());
					config.setCurrentEventIndex(inStream.readInt());
					config.setServiceIconUrl(Util.readShortLenString(inStream));
					config.setUpdateCounter(inStream.readInt());
					config.setLastUpdateEventID(Util.readShortLenString(inStream));
					config.setLastUpdateHeadline(Util.readShortLenString(inStream));
					config.setLastUpdateSnippet(Util.readShortLenString(inStream));
					config.setLastUpdateDistance(Util.readShortLenString(inStream));
					config.setLastUpdatePosFrom(Util.readShortLenString(inStream));
					config.setLastUpdatePicUrl(Util.readShortLenString(inStream));
					config.setLastInteractionTime(inStream.readLong());
					return config;
				} catch (Throwable e)
				{
					// Throwable is caught, so any failure while parsing, not only an IOException,
					// turns into a null result.
					Log.e("Valtevo Widget",
							"[WidgetPersistentData] ERROR when reading widgetConfig "
									+ storedWidgetID
									+ ". aborted.");
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	private static void writeWidgetConfig(WidgetConfig toWrite, String prefix)
	{
		final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		final DataOutputStream outStream = new DataOutputStream(byteOut);
		try
		{
			// Record layout is an int widget ID, a long service ID, an int event index, the icon
			// URL string, an int update counter, six short-length strings, then a long interaction
			// time.
			outStream.writeInt(toWrite.getWidgetID());
			outStream.writeLong(toWrite.getServiceID());
			outStream.writeInt(toWrite.getCurrentEventIndex());
			Util.writeShortLenString(outStream, toWrite.getServiceIconUrl());
			outStream.writeInt(toWrite.getUpdateCounter());
			Util.writeShortLenString(outStream, toWrite.getLastUpdateEventID());
			Util.writeShortLenString(outStream, toWrite.getLastUpdateHeadline());
			Util.writeShortLenString(outStream, toWrite.getLastUpdateSnippet());
			Util.writeShortLenString(outStream, toWrite.getLastUpdateDistance());
			Util.writeShortLenString(outStream, toWrite.getLastUpdatePosFrom());
			Util.writeShortLenString(outStream, toWrite.getLastUpdatePicUrl());
			outStream.writeLong(toWrite.getLastInteractionTime());
			outStream.flush();
			// The record is stored only after the whole buffer is built, so an exception part way
			// through leaves the previously stored record untouched.
			AndroidGuiStorageHandler.instance().writeRawToInternal(
					(prefix + buildStorageKey(toWrite.getWidgetID())), byteOut
							.toByteArray());
		} catch (IOException e)
		{
		    Log.e(AndroidSettings.LOG_TAG,
					"[WidgetPersistentData] IOException when writing widgetConfig "
							+ toWrite
							+ ". aborted.");
			e.printStackTrace();
		} finally
		{
			try
			{
				outStream.close();
			} catch (IOException e)
			{
				/** no interrest */
			}
		}

	}

	/**
	 * 
	 * @return The serviceID to the given widgetID as stored in the persistent
	 *         configuration. Returns Long.MIN_VALUE if no entry was found!
	 */
	public static synchronized long getServiceIDtoWidgetID(Context c,
			int widgetID)
	{
		checkForFirstStart(c);
		final WidgetConfig foundConfig = widgetConfigs.get(new Integer(
				widgetID));
		return foundConfig == null ? Long.MIN_VALUE : foundConfig.getServiceID();
	}

	/**
	 * 
	 * @param widgetID
	 * @return the index of the currently shown event, or Integer.MIN_VALUE if
	 *         no entry was found
	 */
	public static synchronized int getCurrentEventIndex(Context c, int widgetID)
	{
		checkForFirstStart(c);
		WidgetConfig ret = widgetConfigs.get(new Integer(widgetID));
		return ret == null ? Integer.MIN_VALUE : ret.getCurrentEventIndex();
	}

	/**
	 * 
	 * @param widgetID
	 * @return a copy of the widget configuration. The returned
	 *         handle is not connected with the persistent storage !
	 */
	public static synchronized WidgetConfig getWidgetConfig(Context c,
			int widgetID)
	{
		checkForFirstStart(c);
		WidgetConfig ret = widgetConfigs.get(new Integer(widgetID));
		// The clone keeps callers from altering the shared object; their changes take effect only
		// when passed back through setWidgetConfig.
		return ret == null ? null : ret.Clone();
	}

	/**
	 * 
	 * @param nuConfig
	 *            may be null, this widgetID dropped from persistent storage
	 */
	public static synchronized void setWidgetConfig(Context c, int widgetID,
			WidgetConfig nuConfig)
	{
		checkForFirstStart(c);
		// A null config removes the ID from the table and from the index; its per-widget record
		// stays in storage but is no longer listed, so later loads ignore it.
		if (nuConfig == null)
		{
			// remove config
			widgetConfigs.remove(new Integer(widgetID));
			updateIndex();
		} else
		{
			final Integer key = new Integer(widgetID);
			// The index holds only the ID and service ID and is rewritten only for new IDs, so a
			// changed service ID for an existing widget reaches storage through the per-widget
			// record, which loadWidgetData prefers over the index.
			final boolean isNew = !widgetConfigs.containsKey(key);
			widgetConfigs.put(key, nuConfig);
			if (isNew)
			{
				// add apperance to index
				updateIndex();
			}
			// The table keeps the caller's own instance, so later changes the caller makes to it
			// show in the table at once but are written to storage only on the next set.
			writeWidgetConfig(nuConfig,"");
		}
	}

}
