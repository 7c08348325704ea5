/*
 * Holds a symbol table that the Simple XML library fills from an id attribute, a name attribute
 * and inline Symbol entries, and finds one symbol by id with a linear scan.
 */
package no.torsadex.gui;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class GuiSymbolTable {

    @Attribute(name = "id")
    public int id;

    @Attribute(name = "name")
    public String name;

    @ElementList(entry = "Symbol", inline = true)
    public ArrayList<GuiSymbol> symbolList;

    /**
     * Returns the first symbol whose id matches, or null when none does.
     */
    public GuiSymbol getSymbolWithId(int id) {
        for (GuiSymbol guiSymbol : symbolList) {
            if (guiSymbol.id == id) {
                return guiSymbol;
            }
        }
        return null;
    }
}
