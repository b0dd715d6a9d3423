/*
 * A Facebook user as the wall server names them: the id, the name and the picture URL.
 */
package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.gui.social.IContact;

public class Contact implements IContact {

    protected String id;
    protected String name;
    protected String pictureUrl;

    public Contact(String id, String name, String pictureUrl) {
        this.id = id;
        this.name = name;
        this.pictureUrl = pictureUrl;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }
}
