/*
 * Wraps an Android Address together with a Coord so shared code can use it through IAddress. Every
 * getter reads the wrapped Address, except getPosition, which returns the stored Coord.
 */
package com.valtevo.me.client_modules.android.geocoder;

import android.location.Address;

import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;
import com.valtevo.trax.shared.shape.Coord;

/**
 * Capsulate android addresses to Trax addresses
 */
public class AndroidAddress implements IAddress {

    private final Coord coord;
    private final Address address;

    /**
     * Creates a new Address capsule
     * @param coord the position
     * @param add the android address
     */
    public AndroidAddress(Coord coord, Address add) {
        // remember fields
        this.coord = coord;
        this.address = add;
    }

    /**
     * @param currentAdd the android address
     * @param c the position
     */
    public AndroidAddress(Address currentAdd, Coord c) {
        // Has the same effect as the other constructor, with the parameters in the opposite order.
        this.coord = c;
        this.address = currentAdd;
    }

    @Override
    public String getAddressLine() {
        return this.address.getAddressLine(0);
    }

    @Override
    public void setAddressLine(String string) {
        // Writes through to the wrapped Address, so every holder of that Address sees the change.
        this.address.setAddressLine(0, string);
    }

    @Override
    public String getCityName() {
        return this.address.getLocality();
    }

    @Override
    public String getCountryCode() {
        return this.address.getCountryCode();
    }

    @Override
    public Coord getPosition() {
        return this.coord;
    }

    @Override
    public String getZipCode() {
        return this.address.getPostalCode();
    }

    @Override
    public String getCountryString() {
        return this.address.getCountryName();
    }

    @Override
    public String displayAddress() {
        int addressLength = this.address.getMaxAddressLineIndex();
        if (addressLength >= 0) {
            StringBuilder ret = new StringBuilder(this.address.getAddressLine(0));
            for (int i = 1; i <= addressLength; i++) {
                ret.append('\n').append(this.address.getAddressLine(i));
            }
            return ret.toString();
        } else {
            return this.address.getLocality();
        }
    }

    @Override
    public boolean equals(String name, String address, String city) {
        // Only the first address line decides the match; name and city are not consulted. A null
        // address argument throws NullPointerException.
        return address.equals(this.address.getAddressLine(0));
    }

}
