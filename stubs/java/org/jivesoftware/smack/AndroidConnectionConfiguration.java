package org.jivesoftware.smack;

import java.security.KeyStore;

/**
 * Stand-in for aSmack's AndroidConnectionConfiguration: a connection to host:port, with the host
 * as the XMPP service name, that checks the server's TLS certificate against the trust store of
 * the device; here that is the JVM's, named by javax.net.ssl.trustStore when it is set.
 */
public class AndroidConnectionConfiguration extends ConnectionConfiguration {

    public AndroidConnectionConfiguration(String host, int port) {
        super(host, port);
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        if (trustStore != null) {
            setTruststorePath(trustStore);
            setTruststoreType(KeyStore.getDefaultType());
            setTruststorePassword(System.getProperty("javax.net.ssl.trustStorePassword"));
        }
    }
}
