/*
 * The response of getGuiSelection, naming the chosen project and GUI by id.
 */
package no.torsadex.com.rest.response;

/**
 * The project and GUI selected for this panel on the web service.
 */
public class GuiSelection {

    public String projectId;
    public String guiId;

}
