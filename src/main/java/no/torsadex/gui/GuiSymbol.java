/*
 * Simple XML binding for a symbol entry with a required numeric id, optional text and optional
 * image name.
 */
package no.torsadex.gui;

import org.simpleframework.xml.Attribute;

public class GuiSymbol {
    @Attribute(name = "id")
    public int id = -1;

    @Attribute(name = "text", required = false)
    public String text = "";

    @Attribute(name = "image", required = false)
    public String imageName = "";

}
