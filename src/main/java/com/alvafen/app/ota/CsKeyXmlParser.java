package com.alvafen.app.ota;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the configuration-key database: {@code <cskeys><build id="N"><key name="" id="" offset=""
 * length=""/>...</build>...</cskeys>}. Keys outside a build element belong to every build.
 */
public class CsKeyXmlParser {
    /**
     * A database on the device's storage, used instead of the bundled one when present.
     */
    public static final String CSKEY_XML_FILE = "/sdcard/cskey_db.xml";

    public CsKeyXmlParser() {
    }

    /**
     * @param buildId the build whose keys to read; 0 reads the keys of every build
     */
    public List<CskeyItem> parse(InputStream stream, int buildId) throws XmlPullParserException, IOException {
        final XmlPullParser parser = Xml.newPullParser();
        parser.setInput(stream, null);
        final List<CskeyItem> items = new ArrayList<>();
        int currentBuild = 0;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                if ("build".equals(parser.getName())) {
                    currentBuild = intAttribute(parser, "id");
                } else if ("key".equals(parser.getName()) && (buildId == 0 || currentBuild == 0 || currentBuild == buildId)) {
                    items.add(new CskeyItem(parser.getAttributeValue(null, "name"), intAttribute(parser, "id"),
                            intAttribute(parser, "offset"), intAttribute(parser, "length")));
                }
            } else if (event == XmlPullParser.END_TAG && "build".equals(parser.getName())) {
                currentBuild = 0;
            }
            event = parser.next();
        }
        return items;
    }

    private static int intAttribute(XmlPullParser parser, String name) {
        final String value = parser.getAttributeValue(null, name);
        if (value == null) {
            return 0;
        }
        return value.startsWith("0x") ? Integer.parseInt(value.substring(2), 16) : Integer.parseInt(value.trim());
    }
}
