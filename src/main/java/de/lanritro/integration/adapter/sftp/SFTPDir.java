package de.lanritro.integration.adapter.sftp;

import de.lanritro.Copyright;
import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class SFTPDir extends HttpServlet {
	private static final long serialVersionUID = 2912364035560375312L;
	private static final String CONTENT_TYPE = "text/plain; charset=UTF-8";
	private static final int STATUS_OK = 1; // SFTP-List successfully finished
	private static final int STATUS_NO_FILE = 2;
	private static final int STATUS_ERROR = -1;

	/**
	* Handle the HTTP request.
	*/
	@Override
	public void service(final HttpServletRequest request,final HttpServletResponse response) throws IOException {
		// Port 22 is the default SSH port, used when the parameter is missing or empty.
		int port=22;
		// Debug is on unless a non-empty "debug" parameter is given; any value other than "true"
		// turns it off.
		boolean DEBUG=true; // default

		String host=request.getParameter("host");
		String str=request.getParameter("port");
		if((str!=null)&&(str.length()>0)) port=Integer.parseInt(str);
		String login=request.getParameter("login");
		String password=request.getParameter("password");
		String userid=request.getParameter("userid");
		String privatekey=request.getParameter("privatekey");
		String dir=request.getParameter("dir");
		String filter=request.getParameter("filter");
		String str_debug=request.getParameter("debug");

		if((str_debug!=null)&&(str_debug.length()>0))
			DEBUG=Boolean.parseBoolean(str_debug);
		// trialNr and time_delay are required. A missing or non-numeric value throws
		// NumberFormatException here, before the try, so it leaves service() instead of being
		// written to the body.
		int trialNr=Integer.parseInt(request.getParameter("trialNr"));
		int time_delay=Integer.parseInt(request.getParameter("time_delay"));

		response.setContentType(CONTENT_TYPE);
		try(PrintWriter out=response.getWriter()) {
			try {
				SFTPDirThread dirTh=new SFTPDirThread("thL"+System.currentTimeMillis(),
						host,port,login,password,userid,privatekey,dir,DEBUG,trialNr,filter);
				dirTh.setPriority(Thread.MIN_PRIORITY);
				dirTh.start();
				// The wait runs in 500 ms steps with integer division. For example, 1800 gives 3
				// steps, about 1500 ms; a value under 500 gives no wait at all.
				time_delay=time_delay/500;
				for(int i=0;i<time_delay;i++) {
					try {
						Thread.sleep(500);
					} catch(final InterruptedException e) {
						// time is often not exact,
						// but precision is not needed here
					}
					// Adding time_delay to i ends the loop after the current sleep once the thread
					// reports OK, no file or error.
					if(dirTh.getStatus()==STATUS_OK||dirTh.getStatus()==STATUS_NO_FILE||dirTh.getStatus()==STATUS_ERROR) i+=time_delay;
				}
				int thStatus=dirTh.getStatus();
				if(thStatus==STATUS_OK) {
					Document list=DOM4jUtils.createDocumentWithRootElement("list");
					for(String name:dirTh.getDirs()) {
						// "." and ".." are not real children, so they are left out of the
						// directory list.
						if(name.equals(".")||name.equals("..")) continue;
						DOM4jUtils.addTextElement(list.getRootElement(),"directory",XML10Support.filterToValidXmlString(name));
					}
					for(String name:dirTh.getFiles()) {
						DOM4jUtils.addTextElement(list.getRootElement(),"file",XML10Support.filterToValidXmlString(name));
					}
					out.println(list.getRootElement().asXML());
					// On success the XML is followed by a separate "OK" line.
					out.println("OK");
				} else if(thStatus==STATUS_ERROR) {
					// The error line names the directory, host and port so the caller can tell
					// which listing failed.
					out.println("ErrorPrintStreamLog:Listing "+dir+" on "+host+":"+port+" failed. "+dirTh.getStatusMsg());
				} else {
					// no file (2) or the position where the thread still runs
					out.println("ErrorPrintStreamLog:"+thStatus);
				}
			} catch(final Exception e) {
				out.println("ErrorPrintStreamLog:"+e.toString());
			}
			request.getSession().invalidate();
		}
	}
}
