/*
 * Stand-in for the outside "v" utility library, which no registry serves: a small replacement
 * written from its callers in this project, with only the members they use.
 */
package v.common.unit;

import java.net.URI;

/**
 * A URL split by java.net.URI. getPath() is the request target: the raw path, followed by '?' and
 * the raw query when the URL has one.
 */
public class VURI {
    protected final URI uri;

    public VURI(String url) {
        this.uri = URI.create(url);
    }

    public String getScheme() {
        return uri.getScheme();
    }

    public String getHost() {
        return uri.getHost();
    }

    public int getPort() {
        return uri.getPort();
    }

    public String getPath() {
        String query = uri.getRawQuery();
        return query == null ? uri.getRawPath() : uri.getRawPath() + '?' + query;
    }
}
