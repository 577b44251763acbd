/*
 * JAXB root element "Entries" for the List result, with each EntryElement written as an "Entry"
 * child. Field access binds the entries field directly rather than going through the getter and
 * setter.
 */
package de.lanritro.integration.adapter.ftpadapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="Entries")
@XmlAccessorType(XmlAccessType.FIELD)
class EntriesListWrapper {
	@XmlElement(name="Entry")
	private List<EntryElement> entries = new ArrayList<EntryElement>();

	public EntriesListWrapper() {
	}

	/**
	 * Keeps the given list itself, not a copy.
	 */
	public EntriesListWrapper(List<EntryElement> entries) {
		this.entries = entries;
	}

	public List<EntryElement> getEntries() {
		return this.entries;
	}

	public void setEntries(List<EntryElement> entries) {
		this.entries = entries;
	}
}
