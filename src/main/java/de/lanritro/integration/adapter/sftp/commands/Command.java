/*
 * Contract for one remote file action: execute runs it from a parameter map, and getStatus reports
 * the outcome afterwards.
 */
package de.lanritro.integration.adapter.sftp.commands;

import de.lanritro.Copyright;
import de.lanritro.integration.util.x4documents.X4Document;

import java.util.Map;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public interface Command {

	public X4Document execute(Map parameters);

	public int getStatus();
}
