/*
 * Page container carrying a content id that GuiGroup matches against, plus the ids of the pages to
 * its left and right, exposed read-only.
 */
package no.torsadex.gui;

import org.simpleframework.xml.Attribute;

public class GuiPage extends Container {

    @Attribute(name = "contentId", required = false)
    protected String contentId;
    @Attribute(name = "leftPage", required = false)
    private String leftPage;
    @Attribute(name = "rightPage", required = false)
    private String rightPage;

    public String getLeftPage() {
        return leftPage;
    }

    public String getRightPage() {
        return rightPage;
    }
}
