/*
 * Produces a Command; the repository maps each action name to one of these.
 */
package de.lanritro.integration.adapter.sftp.commands;

import de.lanritro.Copyright;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public interface CommandFactory {

	public Command createCommand();
}
