/*
 * Servlet that deletes files on an SFTP server. It reads connection and selection parameters from
 * the request, starts an SFTPDeleteThread, and polls it in half-second steps for up to time_delay
 * milliseconds. It then writes the thread's messages plus "stat:" and "posi:" lines as plain text
 * and invalidates the session. If the wait ends first, the thread keeps running, and the reported
 * status and position are whatever it had reached by then.
 */
package de.lanritro.integration.adapter.sftp;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.XrouteSFTP;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class SFTPDelete extends HttpServlet {
	private static final long serialVersionUID = 4123593697181194302L;
	private static final String CONTENT_TYPE = "text/plain; charset=windows-1250";
	private static final int STATUS_BEFORE_STARTING = 9; // before starting this Thread
	private static final int STATUS_OK = 1; // SFTP-Transfer successfully finished
	
	/**
	* Handle the HTTP request.
	*/
	@Override
	public void service(final HttpServletRequest request,final HttpServletResponse response) throws IOException {
		int port=22;
		boolean DEBUG=true; // default
		String remoteFileName=null;
		
		String host=request.getParameter("host");
		String str=request.getParameter("port");
		// Port defaults to 22 when the parameter is missing or empty. A non-numeric value throws
		// NumberFormatException out of service, because this runs before the try.
		if((str!=null)&&(str.length()>0)) port=Integer.parseInt(str);
		String login=request.getParameter("login");
		String password=request.getParameter("password");
		String userid=request.getParameter("userid");
		String privatekey=request.getParameter("privatekey");
		String dir=request.getParameter("dir");
		remoteFileName=request.getParameter("remoteFile");
		String filter=request.getParameter("filter");
		String str_debug=request.getParameter("debug");
		
		if((str_debug!=null)&&(str_debug.length()>0))
			DEBUG=Boolean.parseBoolean(str_debug);
		// Unlike port, trialNr, time_delay and max have no default: a missing value makes
		// Integer.parseInt throw before any output is written.
		int trialNr=Integer.parseInt(request.getParameter("trialNr")); //parameter not used atm
		int time_delay=Integer.parseInt(request.getParameter("time_delay"));
		int max=Integer.parseInt(request.getParameter("max"));
		
		int thStatus=STATUS_OK;
		int thPosition=STATUS_BEFORE_STARTING;
		response.setContentType(CONTENT_TYPE);
		try(PrintWriter out=response.getWriter()) {
			try {
				SFTPDeleteThread deleteTh=new SFTPDeleteThread("thD"+System.currentTimeMillis(),
						host,port,login,password,userid,privatekey,dir,remoteFileName,DEBUG,trialNr,
						filter,max);
				deleteTh.setPriority(Thread.MIN_PRIORITY);
				deleteTh.start();
				// Converted to a count of 500 ms steps by integer division. For example, 1750
				// becomes 3 steps, about 1.5 s; any value under 500 gives no wait at all.
				time_delay=time_delay/500;
				for(int i=0;i<time_delay;i++) {
					try {
						Thread.sleep(500);
					} catch(final InterruptedException e) {
						// time is often not exact,
						// but precision is not needed here
					}
					// Position STATUS_OK means run has finished. Adding time_delay pushes i past
					// the bound and ends the wait early.
					if(deleteTh.getPosition()==STATUS_OK) i+=time_delay;
				}
				// Position 1 means the thread finished; any other value shows the step it was at
				// when the wait ran out.
				thStatus=deleteTh.getStatus();
				thPosition=deleteTh.getPosition();
				final String[] messageList=deleteTh.getStatusMsg();
				if(messageList!=null) {
					for(String element:messageList) out.println(element);
				}
			} catch(final Exception e) {
				// Failures while creating or starting the thread, or reading its results, are
				// reported as an "alle:" line with XrouteSFTP.STATUS_ERROR.
				thStatus=XrouteSFTP.STATUS_ERROR;
				out.println("alle:"+e.toString());
			}
			out.println("stat:"+thStatus);
			out.println("posi:"+thPosition);
			// getSession() creates a session if none exists, so there is always one to invalidate.
			request.getSession().invalidate();
		}
	}
}
