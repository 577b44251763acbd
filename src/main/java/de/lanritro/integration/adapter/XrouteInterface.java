package de.lanritro.integration.adapter;

import de.lanritro.Copyright;
import de.lanritro.integration.util.x4documents.X4Document;

import java.util.Map;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public interface XrouteInterface
{
	void init();

	boolean Activate();

	/**
	 * Takes the call's named parameters and returns the result as an X4Document.
	 */
	X4Document execute(Map<String, Object> params);

	int getStatus();

	boolean Passivate();
}
