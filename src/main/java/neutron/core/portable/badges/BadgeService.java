/*
 * The badge service. endpoint decides which URLs count as service endpoints: https on any host,
 * or plain http on this machine's loopback address, with no user info, query or fragment. It
 * returns the URL with a lower-case scheme and host and a path ending in "/", so relative names
 * resolve beneath it.
 */
package neutron.core.portable.badges;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public final class BadgeService {
    /** The normalized endpoint, or null when url is not an accepted service endpoint. */
    public static URI endpoint(String url) {
        if (url == null) return null;
        try {
            URI uri = new URI(url);
            if (uri.getScheme() == null || uri.getHost() == null || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null || uri.getRawFragment() != null) return null;
            String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            boolean loopback = host.equals("127.0.0.1") || host.equals("localhost") || host.equals("[::1]");
            if (!scheme.equals("https") && !(scheme.equals("http") && loopback)) return null;
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            if (!path.endsWith("/")) path += "/";
            return new URI(scheme + "://" + host + (uri.getPort() < 0 ? "" : ":" + uri.getPort()) + path);
        } catch (URISyntaxException invalid) {
            return null;
        }
    }
}
