package com.alvovan.lib.repository.model.loader;

import android.util.Log;

import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Question;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the points plist of a question as GameXmlRepresentation.setPointsForQuestion does, but
 * straight from the parsed plist objects, without turning them into Java maps and lists first.
 */
public class PointsFastLoadFromXml {

    public PointsFastLoadFromXml() {
    }

    /**
     * One point per entry {type, points}: the first 8 bytes of points are x and y as
     * little-endian floats. When the file cannot be read, the question's points are returned as
     * they are.
     */
    public List<Point> fastLoadInfoFromQuestion(Question question) {
        NSObject root;
        try {
            root = PropertyListParser.parse(new File(question.getShapePath()));
        } catch (Exception e) {
            Log.d("PointsFastLoadFromXml", "Can't load points " + question.getShapePath());
            return question.getPoints();
        }
        List<Point> points = new ArrayList<Point>();
        if (root instanceof NSArray) {
            for (NSObject entry : ((NSArray) root).getArray()) {
                if (entry instanceof NSDictionary) {
                    NSDictionary dict = (NSDictionary) entry;
                    NSNumber type = (NSNumber) dict.objectForKey("type");
                    NSData data = (NSData) dict.objectForKey("points");
                    if (type != null && data != null && data.length() >= 8) {
                        ByteBuffer bb = ByteBuffer.wrap(data.bytes(), 0, 8).order(ByteOrder.LITTLE_ENDIAN);
                        float x = bb.getFloat();
                        float y = bb.getFloat();
                        points.add(new Point(type.intValue(), x, y));
                    }
                }
            }
        }
        return points;
    }
}
