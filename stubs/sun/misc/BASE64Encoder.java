// Stand-in for Java 8's sun.misc.BASE64Encoder, which Java 9+ lacks: hands on to java.util.Base64's MIME encoder.
package sun.misc;

import java.util.Base64;

public class BASE64Encoder {

    public String encode(byte[] bytes) {
        return Base64.getMimeEncoder().encodeToString(bytes);
    }
}
