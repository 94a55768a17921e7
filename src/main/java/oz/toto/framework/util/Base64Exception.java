package oz.toto.framework.util;

import java.io.IOException;

/**
 * Thrown for input that is not valid Base64.
 */
public class Base64Exception extends IOException {
    public Base64Exception(String message) {
        super(message);
    }
}
