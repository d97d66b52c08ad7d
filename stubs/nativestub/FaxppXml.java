package nativestub;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Base64;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stands for libfaxpp, the native XML parser behind FaxppNcxFileParser and FaxppSmilFileParser:
 * reads the NCX or SMIL file with the JDK SAX parser (no DTD is read) and passes each decrypted
 * CipherValue section (text key, AES/CBC/PKCS5, IV first block) back through the same handler.
 */
abstract class FaxppXml extends DefaultHandler {
    /** The library's contents key, for ".en" files. */
    static byte[] contentsKey;
    private final StringBuilder text = new StringBuilder();
    private byte[] textKey;

    abstract void start(String name, Attributes a);

    abstract void end(String name, String text);

    /** 0 when the file was read to its end, 1 otherwise. */
    int parse(byte[] path, byte[] textKey) {
        this.textKey = textKey;
        try {
            read(ShadowAMRWP.readFile(ShadowAMRWP.path(path), contentsKey));
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }

    private void read(byte[] xml) throws Exception {
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml), this);
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes a) {
        String name = qName.substring(qName.indexOf(':') + 1);
        if (name.equals("text") || name.equals("CipherValue")) text.setLength(0);
        start(name, a);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String name = qName.substring(qName.indexOf(':') + 1);
        if (name.equals("CipherValue")) {
            try {
                byte[] plain = ShadowAMRWP.cbcDecrypt(textKey, Base64.getMimeDecoder().decode(text.toString().trim()));
                read(("<x>" + new String(plain, UTF_8) + "</x>").getBytes(UTF_8));
            } catch (Exception e) {
                throw new SAXException(e);
            }
        } else {
            end(name, text.toString().trim());
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }
}
