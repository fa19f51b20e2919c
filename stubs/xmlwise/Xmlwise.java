// Stand-in for the xmlwise library's xmlwise.Xmlwise (not served by any registry): only loadXml,
// parsing with the document builder of dd-plist (com.googlecode.plist:dd-plist).
package xmlwise;

import com.dd.plist.XMLPropertyListParser;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

public class Xmlwise {

    /**
     * Parses the XML file at the path. The plist DTD is not fetched.
     */
    public static XmlElement loadXml(String path) throws XmlParseException, IOException {
        return new XmlElement(parse(new InputSource(new File(path).toURI().toString())));
    }

    /**
     * Parse errors become an XmlParseException, without being printed.
     */
    static Document parse(InputSource source) throws XmlParseException, IOException {
        try {
            DocumentBuilder builder = XMLPropertyListParser.getDocBuilder();
            builder.setErrorHandler(new DefaultHandler());
            return builder.parse(source);
        } catch (SAXException e) {
            throw new XmlParseException("Can't parse " + source.getSystemId(), e);
        } catch (ParserConfigurationException e) {
            throw new XmlParseException("Can't parse " + source.getSystemId(), e);
        }
    }
}
