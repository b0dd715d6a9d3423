/*
 * Shows a gray-framed text box with the accuracy of the latest position and a readable address for
 * it. On construction and on every recomputeContent, createInfoText reads the position from the
 * PushPluginController singleton. It then asks the controller's location string cache for an
 * address within half the accuracy radius. On a cache miss it starts a lookup with a
 * LocationStringWaiter, which marks the box dirty when the result arrives so the next recompute
 * can find the address. Only the newest waiter may reach the box; older ones, and the one held at
 * cleanUp, are invalidated.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen.channel_page;

import android.content.Context;
import android.graphics.Color;
import android.location.Address;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.widgets.TextFrameRenderBlock;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;
import com.valtevo.me.client_modules.shared.gui.geocoder.ILocationStringCache;
import com.valtevo.me.client_modules.shared.gui.geocoder.ILocationStringWaiter;
import com.valtevo.trax.shared.shape.Coord;
import com.mapabc.mapapi.Geocoder;

import java.util.List;

public class PullDownInfoBox extends TextFrameRenderBlock {
    static Coord lastLoc = null;
    static String lastName = null;

    private LocationStringWaiter currentWaiter;

    public PullDownInfoBox(Context context) {
        super(context, "");
        setText(createInfoText());
        setTextColor(Color.GRAY);
        setFrameColor(Color.GRAY, Color.GRAY);
    }

    /**
     * Asks for at most one geocoder result and joins its admin area, locality, sub-locality and
     * feature name with no separators. An empty result or any exception returns null.
     */
    private synchronized String getStreetName(double x, double y) {
        String addr = null;
        try {
            Geocoder gcoder = new Geocoder(ValtevoApplication.getAppContext(), PluginOptions.MAP_API_KEY);
            if (gcoder != null) {
                List<Address> lstAddress;
                lstAddress = gcoder.getFromLocation(x, y, 1);
                if (lstAddress != null && lstAddress.size() > 0) {
                    Address adsLocation = lstAddress.get(0);
                    StringBuffer addressBuilder = new StringBuffer();
                    if (adsLocation.getAdminArea() != null)
                        addressBuilder.append(adsLocation.getAdminArea());
                    if (adsLocation.getLocality() != null)
                        addressBuilder.append(adsLocation.getLocality());
                    if (adsLocation.getSubLocality() != null)
                        addressBuilder.append(adsLocation.getSubLocality());
                    if (adsLocation.getFeatureName() != null)
                        addressBuilder.append(adsLocation.getFeatureName());
                    addr = addressBuilder.toString();
                }
            }
        } catch (Exception fault) {
        }
        return addr;
    }

    private String createInfoText() {
        String positionString = "";
        String accuracyString = "";
        IPluginController ppc = PushPluginController.instance();
        Coord latestPosition = ppc.getLatestPosition();
        if (latestPosition != null) {
            accuracyString = ppc.getCurrentPositionAccuracyString();
            ILocationStringCache locationStringCache = ppc.getLocationStringCache();
            // The search radius is half the accuracy, truncated to int; for example, an accuracy
            // of 25.0 gives 12.
            IAddress cachedAddress = locationStringCache.getCachedAddress(latestPosition, (int) (ppc.getLatestPositionAccuracy() / 2.0F));
            if (cachedAddress == null) {
                // Invalidating the previous waiter first means a slower, older lookup can no
                // longer mark this box dirty.
                if (this.currentWaiter != null) {
                    this.currentWaiter.invalidate();
                }
                // the waiter marks this box dirty once the address has been resolved
                this.currentWaiter = new LocationStringWaiter(this);
                // Until the waiter fires, positionString stays empty, so the text shows only the
                // accuracy line.
                locationStringCache.getAddress(ppc.getLatestPosition(), (int) (ppc.getLatestPositionAccuracy() / 2.0F), this.currentWaiter);
            } else {
                // A cache hit needs no callback, so any pending waiter is cancelled.
                if (this.currentWaiter != null) {
                    this.currentWaiter.invalidate();
                }
                positionString = cachedAddress.getAddressLine();
                // Address lines shorter than two characters count as missing. The fallback chain
                // then tries displayAddress, then the country string, and finally a single space.
                if (positionString == null || positionString.length() < 2) {
                    positionString = null;
                }
                // The city is added only to a usable address line, so "Main St" with city
                // "Springfield" becomes "Main St, Springfield".
                if ((positionString != null) && (cachedAddress.getCityName() != null) && (cachedAddress.getCityName().length() > 1))
                    positionString += ", " + cachedAddress.getCityName();
                if (positionString == null) {
                    positionString = cachedAddress.displayAddress();
                }
                if (positionString == null) {
                    positionString = cachedAddress.getCountryString();
                }
                if (positionString == null) {
                    positionString = " ";
                }
            }
        }

        // Layout is the translated "position_bracket" text, then the accuracy, ")" and a newline,
        // then the address. With no known position, both parts are empty.
        StringBuilder retBuilder = new StringBuilder();
        retBuilder.append(ResourceTranslator.getString(ValtevoApplication.getAppContext(), "position_bracket"))
                .append(accuracyString).append(")\n")
                .append(positionString);
        return retBuilder.toString();
    }

    @Override
    protected void recomputeContent() {
        // The text is replaced before the superclass recompute runs, so that step sees the fresh
        // text.
        this.setText(createInfoText());
        super.recomputeContent();
    }

    @Override
    public void setDirty(boolean dirty) {
        super.setDirty(dirty);
        invalidated();
    }

    @Override
    public void cleanUp() {
        // Clearing the waiter here stops a late lookup result from touching a box that has been
        // cleaned up.
        if (this.currentWaiter != null) {
            this.currentWaiter.invalidate();
        }
        this.currentWaiter = null;
        super.cleanUp();
    }

    /**
     * Holds its own reference to the box, which invalidate or the first result clears.
     */
    private static class LocationStringWaiter implements ILocationStringWaiter {

        private PullDownInfoBox infoBox;

        public LocationStringWaiter(PullDownInfoBox infoBox) {
            this.infoBox = infoBox;
        }

        @Override
        public void handleLocationStringFound(Coord coord, IAddress address) {
            // The field is read once into a local, so an invalidate between the null check and the
            // call cannot cause a null dereference.
            PullDownInfoBox infoBoxCopy = infoBox;
            if (infoBoxCopy != null) {
                infoBoxCopy.setDirty(true);
            }
            // The waiter acts only once: after the first result it drops the box.
            this.infoBox = null;
        }

        public void invalidate() {
            this.infoBox = null;
        }

    }
}
