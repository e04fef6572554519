/*
 * Holds one named string property of an event, with the property's own id and the event's id.
 */
package de.meldaza.personalcalendar.model;

public class ExtendedProperty {
	int propertyId, eventId;
	String name, value;

	public ExtendedProperty(int propertyId, int eventId, String name, String value) {
		this.propertyId = propertyId;
		this.eventId = eventId;
		this.name = name;
		this.value = value;
	}

}
