/*
 * A PropertyResourceBundle loaded from a stream, plus static helpers that fetch the monitor's
 * default bundle and fill numbered placeholders.
 */
package imix.internal.plugin.monitor.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class MonitorResBundle extends PropertyResourceBundle {
    
    private static String m_defaultBase = ConstantDefine.RES_DEFAULT_BASE;
    public MonitorResBundle(InputStream stream) throws IOException {
        super(stream);
    }

    public static ResourceBundle getBundle() {
        return ResourceBundle.getBundle(m_defaultBase);
    }
    
    
    /**
     * Replaces every "{n}" for the given index: ("Hi {0}", 0, "x") gives "Hi x". Because
     * replaceAll receives the replacement, a "$" or "\" in it is treated as special. A null str or
     * replacement yields null.
     */
    public static String getReplacedString(String str, int paraIndex, String replacement) {
        if(str!=null&&replacement!=null) {
            return str.replaceAll(new StringBuilder("\\{").append(paraIndex).append("\\}").toString(), replacement);
        }
        return null;
    }

}
