/*
 * A SAX parser factory that hands every call to the JDK's built-in factory, with namespace
 * awareness on unless a caller turns it off. SAX users that expect Android's default therefore see
 * namespaced elements.
 */
package no.torsadex;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * The host's SAX parsers: Android's (native Expat, which Robolectric lacks) process namespaces
 * unless told not to, the JDK's don't, and androidsvg relies on Android's default to find the svg
 * elements. The JDK's parser with namespaces on; registered in META-INF/services.
 */
public class HostSaxParserFactory extends SAXParserFactory {

    /**
     * newDefaultInstance skips the service lookup that newInstance performs, so this field can
     * never be another instance of this class.
     */
    private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

    public HostSaxParserFactory() {
        // Set once here, so a caller that never calls setNamespaceAware still gets namespaces.
        jdk.setNamespaceAware(true);
    }

    @Override
    public void setNamespaceAware(boolean awareness) {
        jdk.setNamespaceAware(awareness);
    }

    @Override
    public boolean isNamespaceAware() {
        return jdk.isNamespaceAware();
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        return jdk.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        jdk.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return jdk.getFeature(name);
    }
}
