/*
 * Resolves resource names to integer IDs by reading the application's generated R class through
 * reflection, so code can look up resources without compile-time R references. On the first lookup
 * the tables are filled through ValtevoActivity.getAppContext, or earlier through initExplicitly
 * with a caller's context. Each nested R class is copied into its own name-to-ID table. Most
 * getters turn a missing name into a NullPointerException that names the resource.
 */
package com.valtevo.me.client_modules.android.gui_client;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Hashtable;

public class ResourceTranslator {

	/**
	 * Each table maps an R field name to its int value and is refilled as a whole by fillTable.
	 */
	private static Hashtable<String, Integer> layouts = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> drawables = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> dimensions = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> styles = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> ids = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> raws = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> arrays = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> strings = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> plurals = new Hashtable<String, Integer>();

	/**
	 * Set only after buildReplaceTables(String) completes, so a failed load is retried on the next
	 * lookup.
	 */
	private static boolean loaded = false;

	private ResourceTranslator() {

	}

	/**
	 * Synchronized so that concurrent first lookups build the tables only once.
	 */
	private synchronized static void initIfNecessary() {
		if(!loaded) {
			buildReplaceTables();
		}
	}

	public static Drawable getDrawable(Context c, String resourceName) {
		return c.getResources().getDrawable(getDrawableId(resourceName));
	}

	public static float getDimension(Context c, String name) {
		return c.getResources().getDimension(getDimensionsId(name));
	}

	public static int getDrawableId(String resourceName) {
		initIfNecessary();

		// A missing name makes get return null and the unboxing throw; it is rethrown with the
		// name, for example "Missing DrawableId: aq_icon_con".
		try {
			return drawables.get(resourceName).intValue();
		} catch(NullPointerException e) {
			throw new NullPointerException("Missing DrawableId: " + resourceName);
		}
	}

	public static int getLayoutId(String resourceName) {
		initIfNecessary();
		try {
			return layouts.get(resourceName).intValue();
		} catch(NullPointerException e) {
			throw new NullPointerException("Missing LayoutId: " + resourceName);
		}
	}

	public static int getDimensionsId(String resourceName) {
		initIfNecessary();
		try {
			return dimensions.get(resourceName).intValue();
		} catch(NullPointerException e) {
			throw new NullPointerException("Missing DimensionsId: " + resourceName);
		}
	}

	public static int getWidgetId(String widgetName) {
		initIfNecessary();
		try {
			return ids.get(widgetName).intValue();
		} catch(NullPointerException e) {
			throw new NullPointerException("Missing WidgetId: " + widgetName);
		}
	}

	public static int getRawId(String rawName) {
		initIfNecessary();
		try {
			return raws.get(rawName).intValue();
		} catch(NullPointerException e) {
			throw new NullPointerException("Missing RawId: " + rawName);
		}
	}

	public static int getStringId(String stringName) {
		initIfNecessary();
		try {
			return strings.get(stringName).intValue();
		} catch(NullPointerException e) {
			throw new NullPointerException("Missing StringId: " + stringName);
		}
	}

	public static String getString(Context c, String string) {
		return c.getResources().getString(getStringId(string));
	}

	public static int getArray(String arrayName) {
		initIfNecessary();
		// Unlike the other getters, a missing array name surfaces as a plain NullPointerException
		// without the name.
		return arrays.get(arrayName).intValue();
	}

	public static int getPluralId(String pluralName) {
		initIfNecessary();
		try {
			return plurals.get(pluralName).intValue();
		} catch(NullPointerException e) {
			throw new NullPointerException("Missing PluralId: " + pluralName);
		}
	}

	private static void buildReplaceTables() {
		// Without an application context nothing loads and loaded stays false. Lookups then throw
		// the "Missing ..." exceptions.
		Context applicationContext = ValtevoActivity.getAppContext();
		if (applicationContext != null) {
			String fallbackRPath = applicationContext.getPackageName() + ".R";
			Log.d("VALTEVO", "[ResourceTranslator] trying fallback path: " + fallbackRPath);
			try {
				buildReplaceTables(fallbackRPath);

			} catch (Exception e1) {
				Log.e("VALTEVO", "[ResourceTranslator] Defined Fallback failed too. Sorry, crash immanent.");
				e1.printStackTrace();
			}
		}
	}

	private static void buildReplaceTables(String pathToR)
	throws ClassNotFoundException, IllegalArgumentException, SecurityException, IllegalAccessException {

		Class<?> generatedR = Class.forName(pathToR);
		Class<?>[] classes = generatedR.getClasses();
		// Nested classes are matched by name suffix, and only the first matching branch fills a
		// table. For example, p.R$drawable goes to drawables, while p.R$styleable ends in "able"
		// and is skipped, as is any class with no branch.
		for (int c = classes.length - 1; c >= 0; c--) {

			String currentName = classes[c].getName();
			if(currentName.endsWith("style")) {
				fillTable(styles, classes[c].getFields());
			} else if(currentName.endsWith("layout")) {

				fillTable(layouts, classes[c].getFields());
			} else if(currentName.endsWith("drawable")) {

				fillTable(drawables, classes[c].getFields());
			} else if(currentName.endsWith("dimen")) {

				fillTable(dimensions, classes[c].getFields());
			} else if(currentName.endsWith("id")) {

				fillTable(ids, classes[c].getFields());
			} else if(currentName.endsWith("raw")) {

				fillTable(raws, classes[c].getFields());
			}
			else if(currentName.endsWith("string")) {

				fillTable(strings, classes[c].getFields());
			}
			else if(currentName.endsWith("array")) {

				fillTable(arrays, classes[c].getFields());
			}
			else if(currentName.endsWith("plurals")) {

				fillTable(plurals, classes[c].getFields());
			}
		}

		loaded = true;
	}

	private static void fillTable(Hashtable<String, Integer> table, Field[] fields) throws IllegalArgumentException, IllegalAccessException {
		// The table is cleared first, so a rebuild replaces entries instead of merging them.
		// getInt(null) reads each static int field.
		table.clear();
		for(int i = fields.length - 1; i >= 0; i--) {
			Field currentField = fields[i];
			table.put(currentField.getName(), currentField.getInt(null));
		}
	}

	/**
	 * Loads from the given context's package instead of ValtevoActivity's context; it does nothing
	 * once the tables are loaded.
	 */
	public static void initExplicitly(Context context) {
		if(!loaded) {
			try {
				buildReplaceTables(context.getApplicationContext().getPackageName() + ".R");
			} catch (Exception e1) {
				Log.e("Valtevo", "[ResourceTranslator] Explicit init failed! Crash immanent!");
				e1.printStackTrace();
			}
		}
	}
}
