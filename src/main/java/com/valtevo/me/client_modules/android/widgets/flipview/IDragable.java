/*
 * Empty marker type that the IFlipPage drag methods take as their argument.
 */
package com.valtevo.me.client_modules.android.widgets.flipview;

public interface IDragable {}
