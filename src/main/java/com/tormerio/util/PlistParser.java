/*
 * Turns a property list stream into nested HashMaps, ArrayLists and boxed values that MapUtils can
 * read. parse lets dd-plist detect and decode the format, then toJava walks the NSObject tree
 * recursively, converting each container and leaf. The root has to be a dictionary.
 */
package com.tormerio.util;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSSet;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a property list (XML, binary or ASCII, through dd-plist) into plain Java values:
 * dictionaries become HashMaps, arrays ArrayLists, numbers Integer/Long/Double/Boolean,
 * strings String, dates Date and data byte[].
 */
public class PlistParser {

    public static Map parse(InputStream in) throws IOException {
        NSObject root;
        try {
            root = PropertyListParser.parse(in);
        } catch (IOException e) {
            // IO failures pass through unchanged; any other parser exception is wrapped, so
            // callers only ever see IOException from parse.
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot parse plist: " + e, e);
        }
        Object value = toJava(root);
        // A plist whose root is an array or a single value is rejected rather than returned.
        if (!(value instanceof Map)) {
            throw new IOException("plist root is not a dictionary");
        }
        return (Map) value;
    }

    private static Object toJava(NSObject object) {
        if (object == null) {
            return null;
        }
        if (object instanceof NSDictionary) {
            Map<String, Object> map = new HashMap<String, Object>();
            for (Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet()) {
                map.put(entry.getKey(), toJava(entry.getValue()));
            }
            return map;
        }
        if (object instanceof NSArray) {
            List<Object> list = new ArrayList<Object>();
            for (NSObject item : ((NSArray) object).getArray()) {
                list.add(toJava(item));
            }
            return list;
        }
        if (object instanceof NSSet) {
            List<Object> list = new ArrayList<Object>();
            // A set becomes a list in whatever order allObjects returns.
            for (NSObject item : ((NSSet) object).allObjects()) {
                list.add(toJava(item));
            }
            return list;
        }
        if (object instanceof NSNumber) {
            NSNumber number = (NSNumber) object;
            switch (number.type()) {
                case NSNumber.BOOLEAN:
                    return number.boolValue();
                case NSNumber.INTEGER:
                    long l = number.longValue();
                    // Integers that fit in 32 bits become Integer and larger ones Long, so
                    // 3000000000 comes back as a Long.
                    return (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) ? (Object) (int) l : (Object) l;
                default:
                    // Any other number type is returned as a Double.
                    return number.doubleValue();
            }
        }
        if (object instanceof NSString) {
            return ((NSString) object).getContent();
        }
        if (object instanceof NSDate) {
            return ((NSDate) object).getDate();
        }
        if (object instanceof NSData) {
            return ((NSData) object).bytes();
        }
        // Any remaining NSObject type is left to dd-plist's own conversion.
        return object.toJavaObject();
    }
}
