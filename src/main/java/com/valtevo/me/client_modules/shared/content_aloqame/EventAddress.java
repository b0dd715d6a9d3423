/*
 * The postal address of an event as the server sent it (street line, zip code, city, ISO country
 * code) at the event's position.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;
import com.valtevo.trax.shared.shape.Coord;

import java.util.Locale;

public class EventAddress implements IAddress {

    private String addressLine;
    private final String zipCode;
    private final String cityName;
    private final String countryCode;
    private final Coord position;

    public EventAddress(String addressLine, String zipCode, String cityName, String countryCode, Coord position) {
        this.addressLine = addressLine;
        this.zipCode = zipCode;
        this.cityName = cityName;
        this.countryCode = countryCode;
        this.position = position;
    }

    public String getAddressLine() {
        return addressLine;
    }

    public void setAddressLine(String addressLine) {
        this.addressLine = addressLine;
    }

    public String getCityName() {
        return cityName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public Coord getPosition() {
        return position;
    }

    public String getZipCode() {
        return zipCode;
    }

    /** the country's name in the device language, null without a country code */
    public String getCountryString() {
        return countryCode == null ? null : new Locale("", countryCode).getDisplayCountry();
    }

    /** e.g. "Alexanderplatz 1\n10178 Berlin" */
    public String displayAddress() {
        StringBuffer town = new StringBuffer();
        if (zipCode != null) town.append(zipCode);
        if (cityName != null) town.append(town.length() > 0 ? " " : "").append(cityName);
        if (addressLine == null) return town.toString();
        return town.length() == 0 ? addressLine : addressLine + "\n" + town;
    }

    /** the address line decides, as with the geocoder's addresses */
    public boolean equals(String name, String address, String city) {
        return address.equals(addressLine);
    }
}
