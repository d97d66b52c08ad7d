/*
 * Content, audio and text go to the collector only inside a navPoint or navTarget, and audio under
 * docTitle or docAuthor is dropped; a navTarget with no class of its own takes the enclosing
 * navList's class, else an empty string.
 */
package nativestub;

import gov.welbelio.nls.dtb.parser.FaxppNcxFileParser;
import gov.welbelio.nls.dtb.parser.NcxElementCollector;
import gov.welbelio.nls.dtb.util.AppUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.Attributes;

/**
 * Stands for libfaxpp's NCX parse: calls the collector in document order (navPoint nesting depth is
 * the 1-based level; navTarget entries are the pages).
 */
@Implements(FaxppNcxFileParser.class)
public class ShadowFaxppNcxFileParser {
    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected void setContentsAesKey(byte[] keyBytes) {
        FaxppXml.contentsKey = keyBytes;
    }

    @Implementation
    protected int parse(byte[] path, NcxElementCollector c, byte[] keyBytes) {
        return new FaxppXml() {
            int level;
            boolean page, title, author;
            String listClass;

            @Override
            void start(String name, Attributes a) {
                String src = a.getValue("src");
                switch (name) {
                    case "navPoint": c.addNavpoint(a.getValue("class"), a.getValue("id"), a.getValue("pageRef"), ++level); break;
                    case "navList": listClass = a.getValue("class"); break;
                    case "navTarget":
                        page = true;
                        String cls = a.getValue("class") != null ? a.getValue("class") : listClass;
                        c.addNavPage(cls != null ? cls : "", a.getValue("id"), a.getValue("value"));
                        break;
                    case "docTitle": title = true; break;
                    case "docAuthor": author = true; break;
                    case "content":
                        if (page) c.addNavPageContent(src);
                        else if (level > 0) c.addNavPointContent(src);
                        break;
                    case "audio":
                        int begin = AppUtils.convertToMS(a.getValue("clipBegin")), end = AppUtils.convertToMS(a.getValue("clipEnd"));
                        if (title || author) break;
                        if (page) c.addNavPageAudio(src, begin, end);
                        else if (level > 0) c.addNavPointAudio(src, begin, end);
                        break;
                    default:
                }
            }

            @Override
            void end(String name, String text) {
                switch (name) {
                    case "navPoint": c.endNavPoint(level--); break;
                    case "navTarget": page = false; c.endNavPage(); break;
                    case "docTitle": title = false; break;
                    case "docAuthor": author = false; break;
                    case "text":
                        if (title) c.addDocTitle(text);
                        else if (author) c.addDocAuthor(text);
                        else if (page) c.addNavPageText(text);
                        else if (level > 0) c.addNavPointText(text);
                        break;
                    default:
                }
            }
        }.parse(path, keyBytes);
    }
}
