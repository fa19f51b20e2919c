// Stand-in for the xmlwise library's xmlwise.Plist (not served by any registry): only the members
// the app calls, handing the plist work to dd-plist (com.googlecode.plist:dd-plist, com.dd.plist).
package xmlwise;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.dd.plist.XMLPropertyListParser;

import org.xml.sax.InputSource;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plists as Java objects: integer is Integer, real is Double, true/false is Boolean, date is
 * Date, data is byte[], string is String, array is List (ArrayList) and dict is
 * Map&lt;String, Object&gt; (HashMap). Writing skips null map values.
 */
public class Plist {

    public static Map<String, Object> fromXml(String xml) throws XmlParseException {
        try {
            return asMap(XMLPropertyListParser.parse(Xmlwise.parse(new InputSource(new StringReader(xml)))));
        } catch (XmlParseException e) {
            throw e;
        } catch (Exception e) {
            throw new XmlParseException("Can't parse plist", e);
        }
    }

    public static Map<String, Object> fromXmlElement(XmlElement element) throws XmlParseException {
        try {
            return asMap(XMLPropertyListParser.parse(element.document));
        } catch (Exception e) {
            throw new XmlParseException("Can't parse plist", e);
        }
    }

    /**
     * Reads a plist file of any top-level type.
     */
    public static Object loadObject(File file) throws XmlParseException, IOException {
        NSObject root;
        try {
            // dd-plist's PropertyListParser detects the file's format, so binary and ASCII plists
            // load here as well as XML ones, whereas the xmlwise library reads XML only.
            root = PropertyListParser.parse(file);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new XmlParseException("Can't parse " + file, e);
        }
        return toJava(root);
    }

    public static String toPlist(Map<String, Object> map) {
        return toNSObject(map).toXMLPropertyList();
    }

    public static void storeObject(Object object, String path) throws IOException {
        PropertyListParser.saveAsXML(toNSObject(object), new File(path));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(NSObject object) throws XmlParseException {
        Object result = toJava(object);
        if (!(result instanceof Map)) {
            throw new XmlParseException("The plist is not a dict", null);
        }
        return (Map<String, Object>) result;
    }

    private static Object toJava(NSObject object) {
        if (object instanceof NSDictionary) {
            Map<String, Object> map = new HashMap<String, Object>();
            for (Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet()) {
                map.put(entry.getKey(), toJava(entry.getValue()));
            }
            return map;
        } else if (object instanceof NSArray) {
            List<Object> list = new ArrayList<Object>();
            for (NSObject item : ((NSArray) object).getArray()) {
                list.add(toJava(item));
            }
            return list;
        } else if (object instanceof NSNumber) {
            NSNumber number = (NSNumber) object;
            switch (number.type()) {
                case NSNumber.INTEGER:
                    return number.intValue();
                case NSNumber.REAL:
                    return number.doubleValue();
                default:
                    return number.boolValue();
            }
        } else if (object instanceof NSString) {
            return ((NSString) object).getContent();
        } else if (object instanceof NSDate) {
            return ((NSDate) object).getDate();
        } else if (object instanceof NSData) {
            return ((NSData) object).bytes();
        }
        return object == null ? null : object.toJavaObject();
    }

    @SuppressWarnings("unchecked")
    private static NSObject toNSObject(Object object) {
        if (object instanceof Map) {
            NSDictionary dict = new NSDictionary();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) object).entrySet()) {
                if (entry.getValue() != null) {
                    dict.put(entry.getKey(), toNSObject(entry.getValue()));
                }
            }
            return dict;
        } else if (object instanceof List) {
            List<Object> list = (List<Object>) object;
            NSArray array = new NSArray(list.size());
            for (int i = 0; i < list.size(); i++) {
                array.setValue(i, toNSObject(list.get(i)));
            }
            return array;
        } else if (object instanceof byte[]) {
            return new NSData((byte[]) object);
        } else if (object instanceof Date) {
            return new NSDate((Date) object);
        }
        return NSObject.fromJavaObject(object);
    }
}
