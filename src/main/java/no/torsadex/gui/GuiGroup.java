/*
 * Group of pages that chooses which page to open.
 */
package no.torsadex.gui;

public class GuiGroup extends Container {
    public GuiPage getBestPageToNavigateTo(String defaultContentId){
        GuiPage bestPage = null;

        // Only children whose class is exactly GuiPage count. The first one becomes the fallback,
        // and the first whose contentId equals defaultContentId, ignoring case, wins. With no
        // pages the result is null.
        for (GuiBase guiBase : childElementList) {
            if (guiBase.getClass().equals(GuiPage.class)) {
                GuiPage guiPage = (GuiPage) guiBase;

                if (bestPage == null) {
                    bestPage = guiPage;
                }

                if (defaultContentId != null) {
                    if (guiPage.contentId != null && guiPage.contentId.equalsIgnoreCase((defaultContentId))) {
                        bestPage = guiPage;
                        break;
                    }
                }
            }
        }

        return bestPage;
    }
}
