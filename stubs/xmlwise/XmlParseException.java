// Stand-in for the xmlwise library's xmlwise.XmlParseException (not served by any registry).
package xmlwise;

/**
 * The XML or the plist in it could not be parsed.
 */
public class XmlParseException extends Exception {

    public XmlParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
