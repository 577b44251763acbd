package de.lanritro.integration.adapter.ftpadapter;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * JAXB binds the fields directly rather than getters; the no-argument constructor lets JAXB create
 * instances when reading.
 */
@XmlAccessorType(XmlAccessType.FIELD)
class EntryElement {
	@XmlElement(name="Name")
	private String name;
	@XmlElement(name="Directory")
	private boolean directory;
	@XmlElement(name="Created")
	private Date created;
	@XmlElement(name="LastModified")
	private Date lastModified;

	public EntryElement() {
	}

	public EntryElement(String name, boolean directory, Date created, Date lastModified) {
		this.name = name;
		this.directory = directory;
		this.created = created;
		this.lastModified = lastModified;
	}
}
