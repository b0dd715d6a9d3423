package com.valtevo.me.client_modules.android.gui_client;

import com.valtevo.me.client_modules.android.service.AServiceConfiguration;

/**
 * The GUI's client of ValtevoService. Its awake state is 0 while a screen is in front, else the
 * state the screens last set (1 when paused).
 */
public class GuiServiceConfiguration extends AServiceConfiguration
{
	/** true while a screen of the GUI is in front, kept by the foreground controller's listener */
	public static boolean foreground = false;

	private static byte awakeState = 0;

	public GuiServiceConfiguration()
	{
		super("GUI");
	}

	public static void setAwakeState(byte state)
	{
		awakeState = state;
	}

	@Override
	public byte getMinimalAwakeState()
	{
		return foreground ? 0 : awakeState;
	}
}
