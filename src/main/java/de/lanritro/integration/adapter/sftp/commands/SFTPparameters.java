/*
 * Collects and checks the parameters for an SFTP action from a map and stores them ready for use
 * in a URL query string. The constructor first reads the web container URL from configuration and
 * then the action. After that, initParameter copies the other values, UTF-8 URL-encodes most of
 * them and fills in defaults. A missing or invalid required value raises MissingParameterException
 * naming the key. After construction, max is the only field with a setter.
 */
package de.lanritro.integration.adapter.sftp.commands;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.exceptions.MissingParameterException;
import de.lanritro.integration.util.config.X4ConfigFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class SFTPparameters {

	private String host;
	private int port;
	private String login;
	private String password;
	private String privateKey = null;
	private String userID = null;
	private String dir = null;
	private String delete = null;
	private boolean deleteFlag = true;
	/**
	 * Fixed value; the map's "timeout" entry sets time_delay instead.
	 */
	private final int timeout = 30000;
	private int time_delay = 1800;
	private int max;
	/**
	 * Number of HTTP attempts, three unless the map gives "retries".
	 */
	private int trialNr = 3;
	private String input_type = null;
	private String remoteFileName = null;
	private String action = null;
	private Object input = null;
	private String localDir = null;
	private String filter = null;
	private String webContainerURL = null;

	/**
	 * The configuration lookup runs first, so a missing web container URL is reported as "webPort"
	 * before any map key is checked. action must be set before initParameter, which relies on it.
	 */
	public SFTPparameters(Map params) throws MissingParameterException, UnsupportedEncodingException {
		
			try {
				webContainerURL = X4ConfigFactory.get().getValue("x4.webContainerURL");
				if (!webContainerURL.trim().toLowerCase().matches("https?:.*")) {
					webContainerURL = "http://" + webContainerURL;
				}
			} catch (Exception e) {
				// Any failure here, including a null configuration value, is reported as
				// "webPort".
				throw new MissingParameterException("webPort");
			}
			
			try {
				// A missing "action" key causes a NullPointerException, which is reported as a
				// missing "action".
				action = params.get("action").toString();
			} catch (NullPointerException e) {
				throw new MissingParameterException("action");
			}
			
			initParameter(params);
		
	}
	    


	private void initParameter(Map params) throws MissingParameterException, UnsupportedEncodingException {
		input = params.get("input");
		// The trailing separator is added before encoding, so "out" becomes "out/" and then
		// "out%2F".
		localDir = (String) params.get("lokalDir");
		if (localDir != null && !localDir.endsWith("/") && !localDir.endsWith("\\")) {
			localDir = localDir + "/";
		}
		localDir = encode(localDir);
		filter = (String) params.get("filter");

		if (filter != null)
			filter = filter.trim();
		// A missing or blank filter becomes "*", which URLEncoder leaves unchanged.
		if (filter == null || filter.length() == 0)
			filter = "*";
		filter = URLEncoder.encode(filter, "UTF-8");

		// encode casts to String, so a non-String value fails with ClassCastException rather than
		// MissingParameterException.
		host = encode(params.get("host"));

		if (host == null)
			throw new MissingParameterException("host");

		String portStr = encode(params.get("port"));

		if (portStr == null)
			throw new MissingParameterException("port");

		// A non-numeric port throws NumberFormatException.
		port = Integer.parseInt(portStr);

		login = encode(params.get("login"));
		if (login == null)
			throw new MissingParameterException("login");

		password = encode(params.get("password"));

		if (password == null)
			throw new MissingParameterException("password");

		privateKey = encode(params.get("privatekey"));

		// An empty private key or user ID is treated as absent.
		if (privateKey == null || privateKey.trim().length() < 1)
			privateKey = null;

		userID = encode(params.get("userid"));

		if (userID == null || userID.trim().length() < 1)
			userID = null;

		// A private key needs a user ID, but a user ID may be given on its own.
		if (privateKey != null && userID == null)
			throw new MissingParameterException("privateKey and/or userID");

		dir = (String) params.get("dir");

		if (dir == null)
			throw new MissingParameterException("dir");
		// The whole path is encoded, so "/data" becomes "/data/" and then "%2Fdata%2F".
		if (!dir.endsWith("/") && !dir.endsWith("\\")) {
			dir = dir + "/";
		}
		dir = URLEncoder.encode(dir, "UTF-8");

		// Every action except list, delete and mkdir needs "delete" set to true or false, ignoring
		// case; any other value is reported as missing.
		if (!action.equalsIgnoreCase("list") && !action.equalsIgnoreCase("delete")
				&& !action.equalsIgnoreCase("mkdir")) {
			delete = (String) params.get("delete");

			if (delete == null || !(delete.equalsIgnoreCase("true") || delete.equalsIgnoreCase("false"))) {
				throw new MissingParameterException("delete");
			} else if (delete.equalsIgnoreCase("true"))
				deleteFlag = true;

			if (delete.equalsIgnoreCase("false"))
				deleteFlag = false;
		}

		// The map's "timeout" entry replaces the default time_delay of 1800.
		String str_timeout = encode(params.get("timeout"));
		if (str_timeout != null && str_timeout.length() > 0)
			time_delay = Integer.parseInt(str_timeout);

		// Missing or empty gives 1, "*" gives 0, and negative numbers are clamped to 0, so "-5"
		// becomes 0.
		String str_max = encode(params.get("max"));
		if (str_max == null || str_max.length() == 0)
			max = 1;
		else if (str_max.equalsIgnoreCase("*"))
			max = 0;
		else {
			max = Integer.parseInt(str_max);
			if (max < 0)
				max = 0;
		}

		String str_trialNr = encode(params.get("retries"));
		if (str_trialNr != null && str_trialNr.length() > 0)
			trialNr = Integer.parseInt(str_trialNr);

		input_type = encode(params.get("input_type"));
		// The default depends on max: exactly 1 gives "modules", and any other value gives
		// "directory".
		if (input_type == null) {
			if (max == 1)
				input_type = "modules";
			else
				input_type = "directory";
		}

		remoteFileName = encode(params.get("documentname"));

		if ((action.equalsIgnoreCase("delete") || action.equalsIgnoreCase("rmdir")
				|| action.equalsIgnoreCase("receive") || action.equalsIgnoreCase("send"))
				&& (remoteFileName == null || remoteFileName.trim().length() == 0)
				&& (filter == null || filter.trim().length() == 0))
			throw new MissingParameterException("documentname or filter");

	}

	/**
	 * null passes through unchanged. Other values are UTF-8 URL-encoded, so a space becomes '+'
	 * and '/' becomes "%2F".
	 */
	private static String encode(Object value) throws UnsupportedEncodingException {
		return value == null ? null : URLEncoder.encode((String) value, "UTF-8");
	}

	public String getAction() {
		return action;
	}

	public String getDelete() {
		return delete;
	}

	public boolean isDeleteFlag() {
		return deleteFlag;
	}

	public String getDir() {
		return dir;
	}

	public String getFilter() {
		return filter;
	}

	public String getHost() {
		return host;
	}

	public Object getInput() {
		return input;
	}

	public String getInput_type() {
		return input_type;
	}

	public String getLocalDir() {
		return localDir;
	}

	public String getLogin() {
		return login;
	}

	public int getMax() {
		return max;
	}

	public String getPassword() {
		return password;
	}

	public int getPort() {
		return port;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public String getRemoteFileName() {
		return remoteFileName;
	}

	public int getTime_delay() {
		return time_delay;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getTrialNr() {
		return trialNr;
	}

	public String getUserID() {
		return userID;
	}

	public String getWebContainerURL() {
		return webContainerURL;
	}

	/**
	 * The only mutator; it changes max after construction without re-checking its range.
	 */
	public void setMax(int max) {
		this.max = max;
	}

}
