// Stand-in for Java 8's sun.misc.BASE64Decoder, which Java 9+ lacks: hands on to java.util.Base64's MIME decoder.
package sun.misc;

import java.util.Base64;

public class BASE64Decoder {

    public byte[] decodeBuffer(String encoded) {
        return Base64.getMimeDecoder().decode(encoded);
    }
}
