/*
 * Forwards all four verify overloads unchanged to the verifier passed in, so its answers are
 * exactly that verifier's. It adds no checks of its own.
 */
package au.com.obvoria.logger;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * The host name check that getTolerantClient installs once; it hands each check to the verifier
 * it wraps, so a certificate for another host is still refused.
 */
public class MyVerifier implements X509HostnameVerifier {
    /**
     * Not checked in the constructor, so a null delegate fails with a NullPointerException at the
     * first verify call.
     */
    private final X509HostnameVerifier delegate;

    public MyVerifier(X509HostnameVerifier delegate) {
        this.delegate = delegate;
    }

    public boolean verify(String host, SSLSession session) {
        return delegate.verify(host, session);
    }

    /**
     * The socket and certificate forms report a mismatch by throwing rather than by returning
     * false.
     */
    public void verify(String host, SSLSocket ssl) throws IOException {
        delegate.verify(host, ssl);
    }

    public void verify(String host, X509Certificate cert) throws SSLException {
        delegate.verify(host, cert);
    }

    public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
        delegate.verify(host, cns, subjectAlts);
    }
}
