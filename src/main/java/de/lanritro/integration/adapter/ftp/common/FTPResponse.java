/*
 * Carries the outcome of an FTP run: status code, total time, transferred FTPFile entries and
 * exception messages. It converts this to and from a response XML document. getDocument writes
 * status, then a transfer element holding totalTime and one file element per entry, then an
 * exceptions element only when messages exist. parse reads the same layout back into this object.
 * The files and exceptionList fields are public and are read directly, for example by
 * FTPCommandResult.
 */
package de.lanritro.integration.adapter.ftp.common;

import de.lanritro.Copyright;
import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class FTPResponse {
	private static final Logger LOGGER = LoggerFactory.getLogger(FTPResponse.class);
	
	private static final String ELEMENTNAME_TOTAL_TIME="totalTime";
	private static final String ELEMENTNAME_EXCEPTION="exception";
	private static final String ELEMENTNAME_EXCEPTIONS="exceptions";
	private static final String ELEMENTNAME_TRANSFER="transfer";
	private static final String ELEMENTNAME_STATUS="status";
	private static final String ELEMENTNAME_RESPONSE="response";
	
	private static final DocumentFactory FACTORY=DocumentFactory.getInstance();
	
	public List<String> exceptionList=new ArrayList<String>();
	/**
	 * Starts at STATUS_BEFORE_STARTING, so a response that is never updated reports 9.
	 */
	private int status=FTPConstants.STATUS_BEFORE_STARTING;
	public List<FTPFile> files=new ArrayList<FTPFile>();
	private long totalTime;
	
	public Document getDocument() {
		Document doc=FACTORY.createDocument();
		Element response=FACTORY.createElement(ELEMENTNAME_RESPONSE);
		doc.setRootElement(response);
		
		Element statusElement=FACTORY.createElement(ELEMENTNAME_STATUS);
		Element transferElement=FACTORY.createElement(ELEMENTNAME_TRANSFER);
		Element exceptionsElement=FACTORY.createElement(ELEMENTNAME_EXCEPTIONS);
		
		response.add(statusElement);
		statusElement.setText(Integer.toString(status));
		response.add(transferElement);
		
		// The exceptions element is left out entirely when the list is empty; parse treats a
		// missing element as no exceptions.
		if(!exceptionList.isEmpty()) {
			response.add(exceptionsElement);
			for(int i=0;i<exceptionList.size();i++) {
				Element e=FACTORY.createElement(ELEMENTNAME_EXCEPTION);
				e.setText(XML10Support.filterToValidXmlString(exceptionList.get(i)));
				exceptionsElement.add(e);
			}
		}
		// totalTime is added before the file elements, so it is the first child of transfer.
		Element e=FACTORY.createElement(ELEMENTNAME_TOTAL_TIME);
		e.setText(Long.toString(totalTime));
		transferElement.add(e);
		for(FTPFile f:files) {
			transferElement.add(f.toElement());
		}
		
		return doc;
	}
	
	/**
	 * Clears files and exceptionList before reading, but status and totalTime keep their previous
	 * values when their elements are absent. If DOM4jUtils.readDocument throws DocumentException,
	 * it is only logged and the call returns with both lists empty. A non-numeric status or time
	 * throws NumberFormatException, which is not caught here.
	 */
	public void parse(final InputStream doc) {
		exceptionList.clear();
		files.clear();
		try {
			final Document document=DOM4jUtils.readDocument(doc);
			
			final Element response=document.getRootElement();
			
			// The root name is checked only when assertions are enabled. Otherwise any root is
			// accepted, and only its status, transfer and exceptions children are read.
			assert(response.getName().equals(ELEMENTNAME_RESPONSE));
			
			final Element transferElement=response.element(ELEMENTNAME_TRANSFER);
			final Element statusElement=response.element(ELEMENTNAME_STATUS);
			final Element exceptionsElement=response.element(ELEMENTNAME_EXCEPTIONS);
			
			if(statusElement!=null) {
				status=Integer.parseInt(statusElement.getText());
			}
			
			if(transferElement!=null) {
				final Element timeElement=transferElement.element(ELEMENTNAME_TOTAL_TIME);
				if(timeElement!=null) {
					totalTime=Long.parseLong(timeElement.getText());
				}
				
				// Files are added in document order, so their indices line up with the index
				// pairing in FTPCommandResult.
				for(final Element file:DOM4jUtils.elements(transferElement,"file")) {
					files.add(new FTPFile(file));
				}
			}
			if(exceptionsElement!=null) {
				for(final Element e:DOM4jUtils.elements(exceptionsElement,ELEMENTNAME_EXCEPTION)) {
					exceptionList.add(e.getText());
				}
			}
		} catch(DocumentException e) {
			LOGGER.warn("Problems while reading XML-Document",e);
		}
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setStatus(final int value) {
		status=value;
	}
	
	public long getTotalTime() {
		return totalTime;
	}
	
	public void setTotalTime(final long value) {
		totalTime=value;
	}
	
	@Override
	public String toString() {
		return "FTPResponse. "+
				"status: '"+status+"' "+
				"totalTime: '"+totalTime+"' "+
				"files: '"+files+"' "+
				"exceptions: '"+exceptionList+"'";
	}
}
