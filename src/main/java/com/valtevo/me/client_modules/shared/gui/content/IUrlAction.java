/*
 * An action that carries a single URL string.
 */
package com.valtevo.me.client_modules.shared.gui.content;

public interface IUrlAction extends IAction {

    String getUrl();
}
