/*
 * Holds one attendee of an event as plain public fields: an id, the owning event's id, a name, an
 * email, and three integer codes for status, relationship and type. The shorter constructor passes
 * -1 for both ids to the full one, which is the same value the field initializers use.
 */
package de.meldaza.personalcalendar.model;

public class Attendee
{
    public int id = -1;
    public int eventId = -1;
    public String attendeeName = "";
    public String attendeeEmail = "";
    public int attendeeStatus = 0;
    public int attendeeRelationship = 0;
    public int attendeeType = 0;

    public Attendee(int id,
                    int eventId,
                    String attendeeName,
                    String attendeeEmail,
                    int attendeeStatus,
                    int attendeeRelationship,
                    int attendeeType)
    {
        this.id = id;
        this.eventId = eventId;
        this.attendeeName = attendeeName;
        this.attendeeEmail = attendeeEmail;
        this.attendeeStatus = attendeeStatus;
        this.attendeeRelationship = attendeeRelationship;
        this.attendeeType = attendeeType;
    }

    public Attendee(String attendeeName,
                    String attendeeEmail,
                    int attendeeStatus,
                    int attendeeRelationship,
                    int attendeeType)
    {
        this(-1, -1, attendeeName, attendeeEmail, attendeeStatus, attendeeRelationship, attendeeType);
    }

    @Override
    public String toString()
    {
        // Starts with Object's default class name and hash code, then the name, email and three
        // codes separated by spaces; both ids are left out.
        return super.toString() + ": " + attendeeName + " " + attendeeEmail + " " + attendeeStatus + " " + attendeeRelationship + " " + attendeeType;
    }
}
