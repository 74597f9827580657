/*
 * Static helpers for the monitor: a digits-only check, a byte-length measure in the platform
 * encoding and a lookup of a local IPv4 address; main prints that address.
 */
package imix.internal.plugin.monitor.common;

import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CommonUtil {
    private static Logger logger = Logger.getLogger(CommonUtil.class
            .getName());

    /**
     * True only when the whole string is ASCII digits 0-9: "123" passes, while "-1", "1.5", " 12",
     * blank input and null fail.
     */
    public static boolean isNumeric(String str) {
        if (str == null || "".equals(str.trim()))
            return false;
        Pattern pattern = Pattern.compile("[0-9]+");
        Matcher numMatcher = pattern.matcher(str);
        if (!numMatcher.matches()) {
            return false;
        }
        return true;
    }

    public static int getStringLength(String str) {
        int len = -1;
        try {
            // Encodes with the platform default charset, then decodes as ISO-8859-1, which maps
            // each byte to one char, so the result is the encoded byte count: "ab" gives 2, and
            // "é" gives 2 under UTF-8. Returns -1 if decoding fails, and a null str throws.
            len = new String(str.getBytes(), "8859_1").length();
        } catch (UnsupportedEncodingException ex) {
            logger.warn(CommonUtil.class, ex);
        }
        return len;
    }

    public static String getLocalIP() {
        String ip = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements();) {
                NetworkInterface networkInterface = en
                        .nextElement();

                // take the first non-loopback IPv4 address of each interface
                for (Enumeration<InetAddress> enumIpAddr = networkInterface
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr
                            .nextElement();

                    // The break leaves only the inner loop, so each later interface with a match
                    // overwrites ip. The result is the address from the last such interface, or an
                    // empty string when none has one.
                    if (!(inetAddress instanceof Inet6Address) && !inetAddress.isLoopbackAddress() && inetAddress.getHostAddress().indexOf(":")==-1) {
                        ip = inetAddress.getHostAddress();
                        break;
                    }
                }
            }
        } catch (SocketException e) {
           logger.warn(CommonUtil.class, e);
        }
        return ip;
    }

    public static void main(String[] args) {

        System.out.println(CommonUtil.getLocalIP());
    }
}
