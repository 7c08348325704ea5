/*
 * The element type of the getDoorInfo list; it carries only a name.
 */
package no.torsadex.com.rest.response;

/**
 * A device (e.g. a door) known to the web service.
 */
public class Device {

    public String name;

}
