/*
 * The client's social controller as the core hands it out: it owns the SocialStatus and the
 * listeners on it. Check-in, attendance, comments, contacts and the Facebook login come with the
 * social issue ([B9]); until then those calls change nothing and find no contact.
 */
package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.social.IContact;
import com.valtevo.me.client_modules.shared.gui.social.IEventComment;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;
import com.valtevo.me.client_modules.shared.gui.social.ISocialErrorNotifier;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStateListener;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStatus;

import java.util.Vector;

public class SocialController implements ISocialController {

    private final PushPluginController ppc;
    private final SocialStatus status = new SocialStatus();
    private final Vector listeners = new Vector();
    private ISocialErrorNotifier notifier;

    public SocialController(PushPluginController ppc) {
        this.ppc = ppc;
    }

    public ISocialStatus getStatus() {
        return status;
    }

    public void addStatusListener(ISocialStateListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) listeners.addElement(listener);
        }
    }

    public void removeStatusListener(ISocialStateListener listener) {
        listeners.removeElement(listener);
    }

    public void setSocialNotifier(ISocialErrorNotifier notifier) {
        this.notifier = notifier;
    }

    public IContact getLocalFbContact() {
        return null;
    }

    public IContact getContactByID(String id) {
        return null;
    }

    public IContact getContact(IEventComment comment) {
        return null;
    }

    public void fbLogout() {
    }

    public String getMyProfileURL() {
        return null;
    }

    public void checkin(IPushEvent event, String message) {
    }

    public void attend(IPushEvent event, byte attendState) {
    }
}
