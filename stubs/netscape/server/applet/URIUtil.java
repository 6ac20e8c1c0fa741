/*
 * Stand-in for netscape.server.applet.URIUtil, a class of an old web server's Java API that no
 * registry serves. The decoding is the JDK's.
 */
package netscape.server.applet;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class URIUtil {

 /**
  *  s with each %XX escape decoded (UTF-8); "+" and all else stay as they are.
  */
  public static String urlUnescape (String s) throws UnsupportedEncodingException
  {
      return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
  }

} // class
