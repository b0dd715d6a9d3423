/*
 * Row that shows an event's address and distance text and, when PluginOptions.ENABLE_COMPASS is
 * set, a compass drawing aimed at the event. The constructor inflates the layout, which may create
 * the DirectionVisualizer, then gives the visualizer the event's map position as its target.
 * Position updates post an appearance refresh. bearingChanged feeds distance, accuracy and bearing
 * into the visualizer and refreshes only when one of them reports a change. onResume registers for
 * position updates and runs bearingChanged once; onPause unregisters.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks;

import android.content.Context;
import android.hardware.SensorEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.widgets.DirectionVisualizer;
import com.valtevo.me.client_modules.android.widgets.IDrawableViewWrapper;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IPositionUpdateListener;
import com.valtevo.me.client_modules.shared.gui.content.IAddressContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.trax.shared.shape.Coord;

public class AddressBlockRenderer extends ABaseBlockRenderer implements IPositionUpdateListener {
	
	private IPushEvent event;

	protected DirectionVisualizer directionVisualizer;
	
    private boolean isCompassEnabled = false;
    /**
     * Side length of the compass view, converted with GuiSettings.getDDP.
     */
    private int directionSize = GuiSettings.getDDP(40);
	
	public AddressBlockRenderer(Context c, ViewGroup rootView, IAddressContentBlock block, IPushEvent event){
		this.block = block;
		this.event = event;
		this.setContentView(this.createLayout(c), rootView);
		// directionVisualizer exists only when createLayout enabled the compass.
		if (directionVisualizer != null) {
			directionVisualizer.setTargetCoord(this.event.getMapPosition());
		}
	}
	
	protected View createLayout(Context c) {
		LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View result = inflater.inflate(ResourceTranslator.getLayoutId("aq_row_address"), null);
		if (PluginOptions.ENABLE_COMPASS) {
			enableCompass(result, c);	
		}

		return result;
	}
	
	@Override
	protected void doCleanUp(){
		this.event = null;
		if (this.directionVisualizer != null) {
			this.directionVisualizer.cleanUp();
		}
		this.directionVisualizer = null;
		super.doCleanUp();
	}
	
	@Override
	protected void doUpdateAppearance() {
		// Skipped once doCleanUp has cleared event, or when there is no block.
		if (this.event != null && this.getBlock() != null){
			TextView addressText = (TextView)this.view.findViewById(ResourceTranslator.getWidgetId("row_content"));
			// Shows the address if present, else a loading text while still fetching, else a
			// not-available text. The last two pass string resource ids to setText.
			if(this.getBlock().getAddressInfo() != null){
				addressText.setText(AddressFormatter.getTwoLineAddress(this.getBlock().getAddressInfo()));
			} else if(this.getBlock().isStillFetching()){
	          addressText.setText(ResourceTranslator.getStringId("details_row_address_content_loading"));
	        }else{
	          addressText.setText(ResourceTranslator.getStringId("details_row_address_content_not_available"));
	        }
			
			((TextView)this.view.findViewById(ResourceTranslator.getWidgetId("distance"))).setText(this.event.getDistanceText());
			this.postInvalidate();
		}
	}

	// replaces the static row image with a compass pointing towards the event
	private void enableCompass(View cview, Context context) {
		cview.findViewById(ResourceTranslator.getWidgetId("row_image")).setVisibility(View.GONE);
    	directionVisualizer =  new DirectionVisualizer();
        // The bounds leave a 4-pixel margin on each side; with a directionSize of 60 the drawing
        // spans 4 to 56.
        directionVisualizer.setBounds(4, 4, directionSize - 4, directionSize - 4);
    	IDrawableViewWrapper compassWrapper = new IDrawableViewWrapper(context, directionVisualizer);
    	ViewGroup imageContainer = (ViewGroup)cview.findViewById(ResourceTranslator.getWidgetId("row_image_container"));
    	compassWrapper.setLayoutParams(new RelativeLayout.LayoutParams(directionSize, directionSize));
    	imageContainer.addView(compassWrapper); 
	}

	@Override
	public IAddressContentBlock getBlock() {
		return (IAddressContentBlock)this.block;
	}
	
	@Override
	public void handlePositionUpdate(Coord nuPosition) {
		this.postUpdateAppearance();
	}
	
	@Override
    public void onPause(){
    	PushPluginController.instance().removePositionUpdateListener(this);
    }
	
    @Override
    public void onResume(){
    	PushPluginController.instance().addPositionUpdateListener(this);
    	bearingChanged(null);
    }

	/**
	 * The event argument is not read, so onResume passes null. Each setter reports whether its
	 * value changed, and OR-ing the results redraws once if any did. Nothing is redrawn while the
	 * compass is inactive or the event shows no distance line.
	 */
	public void bearingChanged(SensorEvent event) {
		boolean invalidated = false;
		if (PluginOptions.ENABLE_COMPASS && directionVisualizer != null && this.event.showDistanceLine()) {
			if (ValtevoActivity.isCompassActive()) {
				invalidated |= directionVisualizer.setDistance(this.event.getCurrentDistance());
				invalidated |= directionVisualizer.setPositionPrecision(PushPluginController.instance().getLatestPositionAccuracy());
				invalidated |= directionVisualizer.setBearing(ValtevoActivity.getBearing());
			}
		}
		if (invalidated) {
			updateAppearance();
		}
	}
	
}
