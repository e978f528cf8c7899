/*
 * Plugs a token scheme into HttpClient's challenge handling. Receiving any challenge header marks
 * the scheme complete without the header being read. authenticate then builds the request header
 * from whatever Credentials the client supplies.
 */
package au.com.obvoria.logger;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AUTH;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.Credentials;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpParams;

/**
 * Makes the "Bearer" scheme, which answers the portal's challenge with the token held by the
 * TokenCredentials.
 */
public class BearerAuthSchemeFactory implements AuthSchemeFactory {

    public AuthScheme newInstance(HttpParams params) {
        return new AuthScheme() {
            // False until processChallenge runs. Nothing resets it, so one challenge completes
            // this scheme instance for good.
            private boolean complete;

            public void processChallenge(Header header) {
                complete = true;
            }

            public String getSchemeName() {
                return "Bearer";
            }

            public String getParameter(String name) {
                return null;
            }

            public String getRealm() {
                return null;
            }

            public boolean isConnectionBased() {
                return false;
            }

            public boolean isComplete() {
                return complete;
            }

            // AUTH.WWW_AUTH_RESP names the Authorization header. A password of abc gives the value
            // "Bearer abc".
            public Header authenticate(Credentials credentials, HttpRequest request) {
                return new BasicHeader(AUTH.WWW_AUTH_RESP, "Bearer " + credentials.getPassword());
            }
        };
    }
}
