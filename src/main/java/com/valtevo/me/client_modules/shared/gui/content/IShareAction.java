/*
 * An action that shares something and points to a URL action.
 */
package com.valtevo.me.client_modules.shared.gui.content;

public interface IShareAction extends IAction {

    IUrlAction getReferencedAction();
}
