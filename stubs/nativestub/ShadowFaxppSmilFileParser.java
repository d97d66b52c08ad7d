/*
 * Each par or seq inside body pushes its id and customTest onto two matching stacks, which are
 * popped at its end; the innermost non-null customTest is the one used, and audio outside any par
 * or seq is not collected.
 */
package nativestub;

import gov.welbelio.nls.dtb.parser.FaxppSmilFileParser;
import gov.welbelio.nls.dtb.parser.SmilElementCollector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.Attributes;

/**
 * Stands for libfaxpp's SMIL parse: one collect() per audio clip in the body, with the innermost
 * par/seq id, the par/seq ids outer to inner, skipContent "true" under a customTest (or an audio
 * skip-content="true"), and as parallelPlay the defaultState of that head customTest.
 */
@Implements(FaxppSmilFileParser.class)
public class ShadowFaxppSmilFileParser {
    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected void setContentsAesKey(byte[] keyBytes) {
        FaxppXml.contentsKey = keyBytes;
    }

    @Implementation
    protected int parse(byte[] path, SmilElementCollector c, byte[] keyBytes) {
        return new FaxppXml() {
            final Map<String, String> defaultStates = new HashMap<>();
            final ArrayList<String> ids = new ArrayList<>(), tests = new ArrayList<>();
            boolean body;

            @Override
            void start(String name, Attributes a) {
                if (name.equals("customTest")) defaultStates.put(a.getValue("id"), a.getValue("defaultState"));
                else if (name.equals("body")) body = true;
                else if (body && (name.equals("par") || name.equals("seq"))) {
                    ids.add(a.getValue("id"));
                    tests.add(a.getValue("customTest"));
                } else if (name.equals("audio") && !ids.isEmpty()) {
                    String test = null;
                    for (String t : tests) if (t != null) test = t;
                    boolean skip = test != null || "true".equals(a.getValue("skip-content"));
                    c.collect(ids.get(ids.size() - 1), a.getValue("clipBegin"), a.getValue("clipEnd"), a.getValue("src"),
                            String.valueOf(skip), String.valueOf("true".equals(defaultStates.get(test))), new ArrayList<>(ids));
                }
            }

            @Override
            void end(String name, String text) {
                if (name.equals("body")) body = false;
                else if (body && (name.equals("par") || name.equals("seq"))) {
                    ids.remove(ids.size() - 1);
                    tests.remove(tests.size() - 1);
                }
            }
        }.parse(path, keyBytes);
    }
}
