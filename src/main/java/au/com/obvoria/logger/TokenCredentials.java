/*
 * Holds a single token and exposes it through getPassword, which is where the Bearer scheme reads
 * it. It has no user principal.
 */
package au.com.obvoria.logger;

import java.security.Principal;

import org.apache.http.auth.Credentials;

/**
 * Credentials holding a portal bearer token, answered by BearerAuthSchemeFactory's scheme.
 */
public class TokenCredentials implements Credentials {
    private final String token;

    public TokenCredentials(String token) {
        this.token = token;
    }

    public Principal getUserPrincipal() {
        return null;
    }

    public String getPassword() {
        return token;
    }
}
