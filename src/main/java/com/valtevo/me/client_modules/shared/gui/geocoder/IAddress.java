/*
 * A geocoded address: an editable address line, city, zip and country data, a position, a display
 * form, and a match against name, address and city.
 */
package com.valtevo.me.client_modules.shared.gui.geocoder;

import com.valtevo.trax.shared.shape.Coord;

public interface IAddress {

    String getAddressLine();

    void setAddressLine(String string);

    String getCityName();

    String getCountryCode();

    Coord getPosition();

    String getZipCode();

    String getCountryString();

    String displayAddress();

    boolean equals(String name, String address, String city);
}
