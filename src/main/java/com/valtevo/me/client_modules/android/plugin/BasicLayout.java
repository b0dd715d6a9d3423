/*
 * Reads the screen-dependent sizes from Android dimension resources, looked up by name through
 * ResourceTranslator, into static fields of PluginLayout and GuiSettings, once per process. Before
 * that it deletes cached picture files from an valtevo folder in external storage.
 * PluginControl.applyLayout calls this first and then lets an optional layout modifier overwrite
 * the values, so the order of those calls decides which value wins.
 */
package com.valtevo.me.client_modules.android.plugin;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;

import java.io.File;
import java.io.FileFilter;

/**
 * This class loads the basic layout settings for android.
 *
 */
class BasicLayout 
{

	/**
	 * Guards the whole body of applyLayout, including the file cleanup, so both run only until one
	 * call completes.
	 */
	private static boolean alreadyApplied = false;
	
	/**
	 * Private, so the class remains a holder of static methods only.
	 */
	private BasicLayout()
	{
		//cannot create instance
	}
	
	/**
	 * Applies AndroidServicePlugin-specific layout
	 *
	 */
	static void applyLayout(Context c)
	{
		if (!alreadyApplied) //yes, there theoretically could be race conditions, but we don't care - the worst thing that happens is that the basic layout is applied twice...
		{
			removeOldPictureData();
			
			Resources r = c.getResources();
	    	
	    	//load standard project size
	    	int defaultSize = ResourceTranslator.getDimensionsId("hundred_default_pixels");
	    	// The named resource gives the device size of 100 units; dividing by 100 yields the
	    	// factor, e.g. a dimension of 150.0 px gives a multiplicator of 1.5.
	    	float defaultWidth = r.getDimension(defaultSize);
	    	GuiSettings.setSizeMultiplicator(defaultWidth / 100.0f);
	    	
	    	//MainServiceList
	    	PluginLayout.SERVICE_LOGO_WIDTH = r.getDimensionPixelSize(ResourceTranslator.getDimensionsId("service_logo_width"));
	    	PluginLayout.SERVICE_LOGO_HEIGHT = r.getDimensionPixelSize(ResourceTranslator.getDimensionsId("service_logo_height"));
	    	PluginLayout.MAINDECK_BUTTON_WIDTH = r.getDimensionPixelSize(ResourceTranslator.getDimensionsId("service_button_size_x"));
	    	PluginLayout.MAINDECK_BUTTON_HEIGHT = r.getDimensionPixelSize(ResourceTranslator.getDimensionsId("service_button_size_y"));
	    	// Offsets use getDimensionPixelOffset, which truncates to int, while the sizes above
	    	// use getDimensionPixelSize, which rounds and keeps any non-zero size at least one
	    	// pixel.
	    	PluginLayout.MAINDECK_SHADOW_OFFSET_X = r.getDimensionPixelOffset(ResourceTranslator.getDimensionsId("shadow_offset_x"));
			PluginLayout.MAINDECK_SHADOW_OFFSET_Y = r.getDimensionPixelOffset(ResourceTranslator.getDimensionsId("shadow_offset_y"));
	    	PluginLayout.SCROLLBAR_WIDTH = r.getDimensionPixelSize(ResourceTranslator.getDimensionsId("scroll_bar_width"));
	    	PluginLayout.FADE_EDGE_WIDTH = r.getDimensionPixelSize(ResourceTranslator.getDimensionsId("fadeedge_max_height"));
	    	PluginLayout.SHADOW_WIDTH_DEEP = r.getDimensionPixelSize(ResourceTranslator.getDimensionsId("shadow_width_deep"));
	    	PluginLayout.SHADOW_WIDTH_LIGHT = r.getDimensionPixelSize(ResourceTranslator.getDimensionsId("shadow_width_light"));
	    	PluginLayout.LIST_SEPARATOR_HEIGHT_TOP = r.getDimensionPixelSize(ResourceTranslator.getDimensionsId("separator_top"));
	    	PluginLayout.LIST_SEPARATOR_HEIGHT_BOTTOM = r.getDimensionPixelSize(ResourceTranslator.getDimensionsId("separator_bottom"));
	    	
	    	//EventListScreen
	    	PluginLayout.LISTSCREEN_ROW_HEIGHT = r.getDimensionPixelOffset(ResourceTranslator.getDimensionsId("event_row_height"));
	    	PluginLayout.LISTSCREEN_MORE_ROW_HEIGHT = r.getDimensionPixelOffset(ResourceTranslator.getDimensionsId("more_row_height"));
	    	
	    	PluginLayout.LISTSCREEN_PREVIEW_TEXT_SIZE = r.getDimensionPixelOffset(ResourceTranslator.getDimensionsId("result_list_preview_text_size"));
	    	
	    	PluginLayout.LIST_DIRECTION_VISUALIZER = r.getDimensionPixelOffset(ResourceTranslator.getDimensionsId("list_direction_visualizer"));
	    	
	    	//EventDetailScreen
	    	PluginLayout.DETAILSCREEN_CONTENT_TEXT_SIZE = r.getDimensionPixelOffset(ResourceTranslator.getDimensionsId("details_content_text_size"));
	    	PluginLayout.DETAILSCREEN_COMMENTER_TEXT_SIZE = r.getDimensionPixelOffset(ResourceTranslator.getDimensionsId("details_commenter_text_size"));
	    	PluginLayout.DETAILSCREEN_COMMENT_TIME_TEXT_SIZE = r.getDimensionPixelOffset(ResourceTranslator.getDimensionsId("details_comment_time_text_size"));
	    	PluginLayout.DETAILSCREEN_COMMENT_VPADDING = r.getDimensionPixelOffset(ResourceTranslator.getDimensionsId("details_comment_vpadding"));
	    	
	    	//Map
	    	PluginLayout.MAP_LEGEND_HEIGHT = PluginLayout.LISTSCREEN_ROW_HEIGHT;
	    	
	    	//Header
	    	PluginLayout.DEFAULTHEADER_POSITION_BUTTON_WIDTH = r.getDimensionPixelSize(ResourceTranslator.getDimensionsId("header_reset_position_width"));
	    	
	    	PluginLayout.PARTNER_ICON_MAX_WIDTH = r.getDimensionPixelOffset(ResourceTranslator.getDimensionsId("partner_icon_max_width"));
	    	PluginLayout.PARTNER_ICON_MAX_HEIGHT = r.getDimensionPixelOffset(ResourceTranslator.getDimensionsId("partner_icon_max_height"));
			
	    	// Set only after every lookup succeeds; if one throws, the next call repeats the whole
	    	// block, including the file cleanup.
	    	alreadyApplied = true;
		}
	}

	
	/**
	 * Removes all old cached pictures (public viewing)
	 */
	private static void removeOldPictureData() 
	{
		// The folder sits under the external storage root; when it is missing or is not a
		// directory, nothing is deleted.
		File baseDirectory = new File(Environment.getExternalStorageDirectory(), "valtevo/");
		
		if (baseDirectory.exists()
		&& baseDirectory.isDirectory())
		{
			File[] listFiles = baseDirectory.listFiles(new FileFilter(){
	
				@Override
				public boolean accept(File pathname) 
				{
					String fileName = pathname.getName();
					// Only plain files whose names contain both http and .png match, so
					// subdirectories and other files in the folder are kept.
					return (pathname.isFile() && fileName.contains("http") && fileName.contains(".png") );
				}});
			
			// listFiles() returns null if the directory can't be read
			if (listFiles != null)
			{
				for (File f : listFiles)
				{
					// The result of delete is not checked; a file that cannot be removed stays and
					// the loop goes on.
					f.delete();
				}
			}
		}
	}
}
