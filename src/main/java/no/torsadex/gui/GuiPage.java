package no.torsadex.gui;

import org.simpleframework.xml.Attribute;

public class GuiPage extends Container {

    /**
     * Matched by GuiGroup when choosing the page to navigate to.
     */
    @Attribute(name = "contentId", required = false)
    protected
    String contentId;
    private String leftPage;
    private String rightPage;

    public String getLeftPage() {
        return leftPage != null ? leftPage : null;
    }

    public String getRightPage() {
        return rightPage != null ? rightPage : null;
    }
}
