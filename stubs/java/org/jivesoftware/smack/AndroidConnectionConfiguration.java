package org.jivesoftware.smack;

/**
 * Stand-in for aSmack's AndroidConnectionConfiguration: a connection to host:port, with the host
 * as the XMPP service name.
 */
public class AndroidConnectionConfiguration extends ConnectionConfiguration {

    public AndroidConnectionConfiguration(String host, int port) {
        super(host, port);
    }
}
