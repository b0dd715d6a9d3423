/*
 * Drawable that renders a pull gesture from a pull factor, a can-navigate flag, and current and
 * target names.
 */
package com.valtevo.me.client_modules.android.widgets.flipview;

import com.valtevo.me.client_modules.android.widgets.IDrawable;

public interface INavigationPullable extends IDrawable {

	public void setPullFactor(float factor);

	public void setCanNavigate(boolean nuCanNavigate); 
	
	public void setTargetName(String nuName);
	
	public void setCurrentName(String nuName);
	
}
