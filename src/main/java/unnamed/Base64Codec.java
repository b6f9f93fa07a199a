package unnamed;

import java.util.Base64;

/**
 * Base64 for data URLs and stored previews: encodes without line breaks, decodes leniently.
 */
public final class Base64Codec {

    private Base64Codec() {
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
