package com.galdenix.bbwoo.im.tcp;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import java.lang.reflect.Field;
import java.net.InetAddress;

/**
 * The app's XMPP connection: smack-tcp's XMPPTCPConnection, set up from the app's configuration.
 */
public class XMPPSocketConnection extends XMPPTCPConnection {

    public XMPPSocketConnection(XMPPSocketConnectionConfiguration config) {
        super(toTcpConfiguration(config));
    }

    /**
     * True while the socket is open, authenticated or not.
     */
    public boolean isSocketConnected() {
        return isConnected();
    }

    private static XMPPTCPConnectionConfiguration toTcpConfiguration(XMPPSocketConnectionConfiguration config) {
        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(config.getXMPPServiceDomain())
                .setHost((String) configField(config, "host"))
                .setHostAddress((InetAddress) configField(config, "hostAddress"))
                .setPort((Integer) configField(config, "port"))
                .setResource(config.getResource())
                .setUsernameAndPassword(config.getUsername(), config.getPassword())
                .setSecurityMode(config.getSecurityMode())
                .setCustomX509TrustManager(config.getCustomX509TrustManager())
                .setKeystorePath(config.getKeystorePath())
                .setKeystoreType(config.getKeystoreType())
                .setHostnameVerifier(config.getHostnameVerifier())
                .setEnabledSSLProtocols(config.getEnabledSSLProtocols())
                .setEnabledSSLCiphers(config.getEnabledSSLCiphers())
                .setSocketFactory(config.getSocketFactory())
                .setProxyInfo(config.getProxyInfo())
                .setSendPresence(config.isSendPresence())
                .setLegacySessionDisabled(config.isLegacySessionDisabled())
                .setDebuggerEnabled(config.isDebuggerEnabled())
                .setCompressionEnabled(config.isCompressionEnabled())
                .setConnectTimeout(config.getConnectTimeout());
        if (config.getCustomSSLContext() != null) {
            builder.setCustomSSLContext(config.getCustomSSLContext());
        }
        if (config.getEnabledSaslMechanisms() != null) {
            builder.addEnabledSaslMechanism(config.getEnabledSaslMechanisms());
        }
        return builder.build();
    }

    /**
     * Smack 4.2 keeps the configured host, address and port in protected fields without getters.
     */
    private static Object configField(ConnectionConfiguration config, String name) {
        try {
            Field field = ConnectionConfiguration.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(config);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
