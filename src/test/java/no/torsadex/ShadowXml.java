/*
 * Replaces Xml.parse(Reader, ContentHandler) in Robolectric tests with a JDK SAX parse that feeds
 * the given handler.
 */
package no.torsadex;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * The host's part of Xml.parse: Android parses SAX with its native Expat, which Robolectric
 * lacks, so the JDK's namespace-aware SAX parser does it here (registered in
 * robolectric.properties).
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(Reader in, ContentHandler contentHandler) throws IOException, SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Set here too, so namespaces are on whichever factory newInstance returns.
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            // Events go straight to the caller's handler; nothing is returned.
            reader.parse(new InputSource(in));
        } catch (ParserConfigurationException e) {
            // Wrapped because the shadowed method may throw only IOException or SAXException.
            throw new SAXException(e);
        }
    }
}
