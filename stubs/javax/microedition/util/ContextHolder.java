// Stand-in for javax.microedition.util.ContextHolder from the J2ME-on-Android runtime the game
// was repacked for: resources are read from the class path instead.
package javax.microedition.util;

import java.io.InputStream;

public class ContextHolder {

    /**
     * Returns the named resource through c, or null when it does not exist.
     */
    public static InputStream getResourceAsStream(Class<?> c, String name) {
        return c.getResourceAsStream(name);
    }
}
