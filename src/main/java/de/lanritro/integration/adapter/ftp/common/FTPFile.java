/*
 * Holds one file's name, size, date and transfer time, and round-trips them through a file XML
 * element. toElement writes name, size, date and transferTime child elements, and the Element
 * constructor reads the same children back. FTPResponse uses both to serialise its file list. The
 * date is kept as a preformatted dd.MM.yyyy string rather than a Date.
 */
package de.lanritro.integration.adapter.ftp.common;

import de.lanritro.Copyright;
import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class FTPFile {
	private static final String ELEMENTNAME_TRANSFER_TIME="transferTime";
	private static final String ELEMENTNAME_DATE="date";
	private static final String ELEMENTNAME_SIZE="size";
	private static final String ELEMENTNAME_NAME="name";
	private static final String ELEMENTNAME_FILE="file";
	
	private static final String DATE_PATTERN="dd.MM.yyyy";
	
	private static final DocumentFactory FACTORY=DocumentFactory.getInstance();
	
	private String name;
	private long size;
	private String date;
	private long transferTime;
	
	/**
	 * The date is formatted at once, so only day, month and year survive and the time of day is
	 * lost. transferTime stays 0 until setTransferTime is called.
	 */
	public FTPFile(final String nameValue,final long sizeValue,final Date dateValue) {
		name=nameValue;
		size=sizeValue;
		final SimpleDateFormat dateFormat=new SimpleDateFormat(DATE_PATTERN);
		date=dateFormat.format(dateValue);
	}
	
	/**
	 * An element not named file leaves every field at its default: null name and date, zero size
	 * and transfer time. Missing children are skipped the same way. Non-numeric size or
	 * transferTime text makes Long.parseLong throw NumberFormatException.
	 */
	public FTPFile(final Element e) {
		if(e.getName().equals(ELEMENTNAME_FILE)) {
			Element el=(Element)e.selectSingleNode(ELEMENTNAME_NAME);
			if(el!=null) {
				name=el.getText();
			}
			
			el=(Element)e.selectSingleNode(ELEMENTNAME_SIZE);
			if(el!=null) {
				size=Long.parseLong(el.getText());
			}
			
			el=(Element)e.selectSingleNode(ELEMENTNAME_DATE);
			if(el!=null) {
				date=el.getText();
			}
			
			el=(Element)e.selectSingleNode(ELEMENTNAME_TRANSFER_TIME);
			if(el!=null) {
				transferTime=Long.parseLong(el.getText());
			}
		}
	}
	
	public Element toElement() {
		final Element file=FACTORY.createElement(ELEMENTNAME_FILE);
		// The two text fields go through XML10Support.filterToValidXmlString; size and
		// transferTime are written as numbers.
		DOM4jUtils.addTextElement(file,ELEMENTNAME_NAME,XML10Support.filterToValidXmlString(name));
		DOM4jUtils.addTextElement(file,ELEMENTNAME_SIZE,size);
		DOM4jUtils.addTextElement(file,ELEMENTNAME_DATE,XML10Support.filterToValidXmlString(date));
		DOM4jUtils.addTextElement(file,ELEMENTNAME_TRANSFER_TIME,transferTime);
		
		return file;
	}
	
	public String getName() {
		return name;
	}
	
	public long getSize() {
		return size;
	}
	
	public String getDate() {
		return date;
	}
	
	public long getTransferTime() {
		return transferTime;
	}
	
	/**
	 * The Date constructor never sets the transfer time, so this setter or a transferTime element
	 * is the only source of a non-zero value.
	 */
	public void setTransferTime(final long value) {
		transferTime=value;
	}
	
	@Override
	public String toString() {
		return "name: '"+name+"' "+
					"size: '"+size+"' "+
					"date: '"+date+"' "+
					"transferTime: '"+transferTime+"'";
	}
}
