/*
 * Builds the result XML for an FTP command from an FTPResponse. Each FTPFile in response.files
 * becomes a file element under an ftpResult root. When a transferred document exists at the same
 * index, its content is embedded as Base64 text. Both getResult overloads wrap the built dom4j
 * document as a UTF-8 text/xml X4Document.
 */
package de.lanritro.integration.adapter.ftp.common;

import com.Ostermiller.util.Base64;

import de.lanritro.Copyright;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class FTPCommandResult { //class helps to convert the abstract document from the responsBody to the result XML
	private static final DocumentFactory FACTORY = DocumentFactory.getInstance();
	
	/**
	 * Shared zero-length array, so the one-argument getResult produces file elements that carry
	 * metadata only.
	 */
	private static final X4Document[] EMPTY_ARRAY = new X4Document[0];
	
	/**
	 * All members are static, so instances are not needed.
	 */
	private FTPCommandResult() {
	}
	
	public static X4Document getResult(final FTPResponse response) {
		final Document doc=createResultXML(response,EMPTY_ARRAY);
		return X4DocumentFactory.createX4Document(doc, "UTF-8", "text/xml");
	}
	
	public static X4Document getResult(final FTPResponse response,final X4Document[] transferedFiles) {
		final Document doc=createResultXML(response,transferedFiles);
		return X4DocumentFactory.createX4Document(doc, "UTF-8", "text/xml");
	}
	
	private static Document createResultXML(final FTPResponse response,final X4Document[] files) {
		final Document doc=FACTORY.createDocument();
		final Element ftpResult=FACTORY.createElement("ftpResult");
		doc.setRootElement(ftpResult);
		
		// Files and documents are paired by index: file i gets transferedFiles[i]. With 3 files
		// and 2 documents, the third file gets no body, and any documents beyond the file count
		// are ignored.
		for(int i=0;i<response.files.size();i++) {
			final FTPFile file=response.files.get(i);
			X4Document x4Doc=null;
			if(i<files.length) {
				x4Doc=files[i];
			}
			final Element fileEl=createFileEl(file,x4Doc);
			ftpResult.add(fileEl);
		}
		
		return doc;
	}
	
	private static Element createFileEl(final FTPFile file,final X4Document fileBody) {
		final Element fileEl=FACTORY.createElement("file");
		fileEl.addAttribute("name",file.getName());
		fileEl.addAttribute("size", Long.toString(file.getSize()));
		fileEl.addAttribute("date",file.getDate());
		
		// Without a body, the element carries only the name, size and date attributes.
		if(fileBody!=null) {
			fileEl.addAttribute("encoding","BASE64");
			fileEl.addAttribute("originalEncoding",fileBody.getEncoding());
			fileEl.addAttribute("mimeType",fileBody.getMimeType());
			// The content is Base64 text, so originalEncoding keeps the body's own encoding for
			// whoever decodes the bytes afterwards.
			fileEl.setText(Base64.encodeToString(fileBody.getAsByteArray()));
		}
		return fileEl;
	}
}
