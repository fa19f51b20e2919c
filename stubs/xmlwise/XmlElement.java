// Stand-in for the xmlwise library's xmlwise.XmlElement (not served by any registry).
package xmlwise;

import org.w3c.dom.Document;

/**
 * A parsed XML document, as Xmlwise.loadXml returns it.
 */
public class XmlElement {

    final Document document;

    XmlElement(Document document) {
        this.document = document;
    }
}
