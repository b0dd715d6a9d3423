package com.valtevo.me.client_modules.android.service;

/**
 * A client of ValtevoService: its tag (one client per tag) and the awake state it needs
 * (0 awake, 1 GUI in background, 2 screen off). The service hands the lowest awake state of all
 * its clients to the core.
 */
public abstract class AServiceConfiguration
{
	private final String clientTag;

	protected AServiceConfiguration(String clientTag)
	{
		this.clientTag = clientTag;
	}

	public String getClientTag()
	{
		return clientTag;
	}

	public abstract byte getMinimalAwakeState();
}
