package app.proxy;

/**
 * User name and password a client must give (HTTP and SOCKS5) when enabled; authHeader is the
 * HTTP "Basic" credential.
 */
public final class AuthConfig {
    public boolean enabled;
    public String username;
    public String password;
    public String authHeader;
}
