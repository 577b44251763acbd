package de.lanritro.integration.adapter.sftp;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.XrouteSFTP;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class SFTPMkDir extends HttpServlet {
	private static final long serialVersionUID = -6310920487326524610L;
	/**
	 * Responses are encoded as windows-1250, not UTF-8 as in the listing servlets.
	 */
	private static final String CONTENT_TYPE = "text/plain; charset=windows-1250";
	private static final int STATUS_BEFORE_STARTING = 9; // before starting this Thread
	private static final int STATUS_OK = 1; // SFTP-Transfer successfully finished

	/**
	* Handle the HTTP request.
	*/
	@Override
	public void service(final HttpServletRequest request,final HttpServletResponse response) throws IOException {
		int port=22;
		// The timeout stays 0 when the parameter is missing or empty, and is passed to the thread
		// as is.
		int timeout=0;
		boolean DEBUG=true; // default

		String host=request.getParameter("host");
		String str=request.getParameter("port");
		if((str!=null)&&(str.length()>0)) port=Integer.parseInt(str);
		String login=request.getParameter("login");
		String password=request.getParameter("password");
		String userid=request.getParameter("userid");
		String privatekey=request.getParameter("privatekey");
		String dir=request.getParameter("dir");
		String remoteFileName=request.getParameter("remoteFile");
		String str_timeout=request.getParameter("timeout");
		if((str_timeout!=null)&&(str_timeout.length()>0)) timeout=Integer.parseInt(str_timeout);
		String str_debug=request.getParameter("debug");

		if((str_debug!=null)&&(str_debug.length()>0))
			DEBUG=Boolean.parseBoolean(str_debug);
		// trialNr and time_delay are required. A missing or non-numeric value throws before the
		// try and leaves service().
		int trialNr=Integer.parseInt(request.getParameter("trialNr"));
		int time_delay=Integer.parseInt(request.getParameter("time_delay"));

		// These are what gets reported if the thread cannot be created: the catch replaces the
		// status with error, and the position stays 9, before starting.
		int thStatus=STATUS_OK;
		int thPosition=STATUS_BEFORE_STARTING;
		response.setContentType(CONTENT_TYPE);
		try(PrintWriter out=response.getWriter()) {
			try {
				SFTPMkDirThread mkdirTh=new SFTPMkDirThread("thM"+System.currentTimeMillis(),
						host,port,login,password,userid,privatekey,dir,remoteFileName,timeout,null,DEBUG,trialNr);
				mkdirTh.setPriority(Thread.MIN_PRIORITY);
				mkdirTh.start();
				// The wait runs in 500 ms steps. For example, 1200 gives 2 steps; under 500 there
				// is no wait.
				time_delay=time_delay/500;
				for(int i=0;i<time_delay;i++) {
					try {
						Thread.sleep(500);
					} catch(final InterruptedException e) {
						// time is often not exact,
						// but precision is not needed here
					}
					// Only position 1 ends the wait early. Any other position waits the full time.
					if(mkdirTh.getPosition()==STATUS_OK) i+=time_delay;
				}
				thStatus=mkdirTh.getStatus();
				thPosition=mkdirTh.getPosition();
				// Thread messages come first, one per line; a null list prints nothing.
				final String[] messageList=mkdirTh.getStatusMsg();
				if(messageList!=null) {
					for(String element:messageList) out.println(element);
				}
			} catch(final Exception e) {
				thStatus=XrouteSFTP.STATUS_ERROR;
				out.println("alle:"+e.toString());
			}
			// Every response ends with the "stat:" and "posi:" lines, also after an exception.
			out.println("stat:"+thStatus);
			out.println("posi:"+thPosition);
			request.getSession().invalidate();
		}
	}
}
