/*
 * Static checks on ids and URLs before they are used as sources. validId accepts 1 to 80 letters,
 * digits, underscores or hyphens. validUrl screens stream URLs for a LAN or internet scope.
 * releaseUrl accepts only HTTPS links under /downloads/ on one fixed host. youtubeId extracts a
 * video id from one exact watch URL shape.
 */
package com.fentetor.tv;

import java.net.InetAddress;
import java.net.URI;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SourcePolicy {
  static boolean validId(String value) { return value != null && value.matches("[a-zA-Z0-9_-]{1,80}"); }

  static boolean validUrl(String url, String scope) {
    if (url == null || url.length() > 4096 || !("lan".equals(scope) || "internet".equals(scope))) return false;
    try {
      URI uri = new URI(url); String scheme = uri.getScheme(); String host = uri.getHost();
      // Port -1 means none was given; otherwise only ports 1 to 65535 pass.
      if (!("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) || host == null || uri.getUserInfo() != null
          || uri.getFragment() != null || uri.getPort() < -1 || uri.getPort() == 0 || uri.getPort() > 65_535) return false;
      String normalized = host.toLowerCase(Locale.ROOT);
      // getHost returns IPv6 literals in brackets, so the brackets are removed before comparing.
      if (normalized.startsWith("[")) normalized = normalized.substring(1, normalized.length() - 1);
      if (normalized.equals("localhost") || normalized.endsWith(".localhost") || normalized.equals("0.0.0.0")) return false;
      if ("internet".equals(scope)) {
        // Internet scope also rejects single-label names such as "router", which have no dot or
        // colon.
        if (normalized.endsWith(".local") || normalized.endsWith(".internal") || (!normalized.contains(".") && !normalized.contains(":"))) return false;
        // Only IP literals are checked by address; host names pass without being resolved.
        if (normalized.matches("[0-9.]+") || normalized.contains(":")) { InetAddress address = InetAddress.getByName(normalized);
          if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress()
              || address.isMulticastAddress()) return false;
          byte[] bytes = address.getAddress();
          // unique-local IPv6 (fc00::/7) and carrier-grade NAT (100.64.0.0/10) are not public
          if (bytes.length == 16 && (bytes[0] & 0xfe) == 0xfc) return false;
          if (bytes.length == 4 && (bytes[0] & 0xff) == 100 && (bytes[1] & 0xff) >= 64 && (bytes[1] & 0xff) <= 127) return false; }
        return true;
      }
      // LAN scope needs only the shared checks above.
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  static boolean releaseUrl(String url) {
    try {
      URI uri = new URI(url);
      // A null url makes the URI constructor throw, and the catch then returns false.
      return "https".equals(uri.getScheme()) && "tv.samplebroadcast.example".equals(uri.getHost())
          && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null
          && uri.getPath().startsWith("/downloads/") && uri.getFragment() == null;
    } catch (Exception ignored) { return false; }
  }

  static String youtubeId(String source) {
    if (source == null) return null;
    Matcher matcher = Pattern.compile("https://www\\.youtube\\.com/watch\\?v=([A-Za-z0-9_-]{11})").matcher(source);
    // matches requires the whole string, so extra query parameters such as &t=10 make this return
    // null.
    return matcher.matches() ? matcher.group(1) : null;
  }
}
