package com.galdenix.bbwoo.im.tcp;

import org.jivesoftware.smack.ConnectionConfiguration;

/**
 * Smack connection configuration extended with a compression flag and a socket connect timeout,
 * both fixed once built.
 */
public class XMPPTCPConnectionConfiguration extends ConnectionConfiguration {

    /**
     * The default socket connect timeout, 30 seconds
     */
    public static int DEFAULT_CONNECT_TIMEOUT = 30000;

    /**
     * Whether or not the connection will be compressed.
     */
    private final boolean compressionEnabled;

    /**
     * The socket connect timeout.
     */
    private final int connectTimeout;

    /**
     * Built only through Builder. Copies the builder's primitive values, so changing the builder
     * after build() leaves this instance unchanged.
     */
    private XMPPTCPConnectionConfiguration(final Builder builder) {
        super(builder);
        compressionEnabled = builder.compressionEnabled;
        connectTimeout = builder.connectTimeout;
    }

    /**
     * 
     * @return true if compression is enabled, otherwise, false.
     */
    @Override
    public boolean isCompressionEnabled() {
        return compressionEnabled;
    }

    /**
     * Get the connect timeout (in millis).
     * 
     * @return an int value.
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * {@link XMPPTCPConnectionConfiguration} Builder for building a new instance.
     * 
     */
    public static final class Builder extends
            ConnectionConfiguration.Builder<Builder, XMPPTCPConnectionConfiguration> {

        /**
         * Whether or not the connection will be compressed.
         */
        private boolean compressionEnabled = false;

        /**
         * The socket connect timeout.
         */
        private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;

        private Builder() {
        }

        /**
         * Specify whether compression should be enabled.
         * 
         * @param compressionEnabled <code>true</code> if compression should be enabled,
         *            <code>false</code> otherwise.
         * 
         * @return a reference to this object.
         */
        public Builder setCompressionEnabled(final boolean compressionEnabled) {
            this.compressionEnabled = compressionEnabled;
            return this;
        }

        /**
         * Specify the connect timeout (in millis).
         * 
         * @param connectTimeout the connect timeout in milliseconds
         * 
         * @return a reference to this object.
         */
        public Builder setConnectTimeout(final int connectTimeout) {
            // Stored as given, with no range check. The default is DEFAULT_CONNECT_TIMEOUT as read
            // when this builder was created.
            this.connectTimeout = connectTimeout;
            return this;
        }

        @Override
        public XMPPTCPConnectionConfiguration build() {
            return new XMPPTCPConnectionConfiguration(this);
        }

        /**
         * Lets the setters inherited from ConnectionConfiguration.Builder return this Builder
         * type, so chained calls can reach setCompressionEnabled and setConnectTimeout.
         */
        @Override
        protected Builder getThis() {
            return this;
        }
    }

}
