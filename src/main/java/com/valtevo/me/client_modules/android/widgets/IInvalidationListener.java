/*
 * Told by an ADrawable that it changed and wants to be painted again.
 */
package com.valtevo.me.client_modules.android.widgets;

public interface IInvalidationListener {

    void invalidated();
}
