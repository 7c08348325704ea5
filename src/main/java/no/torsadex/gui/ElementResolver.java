/*
 * Simple XML visitor that chooses the concrete GuiElement subclass for each element node from its
 * "type" attribute. It does this by writing a "class" attribute, which Simple's strategy then uses
 * to instantiate that subclass. Writing is left empty.
 */
package no.torsadex.gui;

import org.simpleframework.xml.strategy.Type;
import org.simpleframework.xml.strategy.Visitor;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.Node;
import org.simpleframework.xml.stream.NodeMap;
import org.simpleframework.xml.stream.OutputNode;

public class ElementResolver implements Visitor {
    @Override public void read(Type type, NodeMap<InputNode> node) throws Exception {
        // Only fields declared exactly as GuiElement are rewritten; nodes for other types pass
        // through untouched.
        if (type.getType() != GuiElement.class) return;

        Node typeNode = node.get("type");
        // A missing type attribute becomes an empty string, which matches none of the cases below.
        String elementType = (typeNode != null) ? typeNode.getValue() : "";

        // Matching is case-insensitive, and both "text" and "htmltext" map to Text. Unknown types
        // add no class attribute, so Simple falls back to the declared type.
        switch (elementType.toLowerCase()) {
            case "button":
                node.put("class", Button.class.getCanonicalName());
                break;

            case "htmltext":
            case "text":
                node.put("class", Text.class.getCanonicalName());
                break;

            case "gauge":
                node.put("class", Gauge.class.getCanonicalName());
                break;

            case "slider":
                node.put("class", Slider.class.getCanonicalName());
                break;

            case "heatscene":
                node.put("class", HeatScene.class.getCanonicalName());
                break;

            case "weektimer":
                node.put("class", WeekTimer.class.getCanonicalName());
                break;

            case "timer":
                node.put("class", Timer.class.getCanonicalName());
                break;

            case "playsound":
                node.put("class", PlaySound.class.getCanonicalName());
                break;
        }
    }

    @Override public void write(Type type, NodeMap<OutputNode> map) throws Exception {
        // not used
    }
}
