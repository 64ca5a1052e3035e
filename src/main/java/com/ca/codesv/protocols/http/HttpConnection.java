/*
 * Holds one endpoint's host, port and optional TLS key store. isSecure derives from whether the
 * configuration is null, so there is no separate flag to keep in step.
 */
package com.ca.codesv.protocols.http;

/**
 * A virtual HTTP endpoint; secure when it is given an HTTPS configuration.
 */
public class HttpConnection implements HttpConnectionWrapper {

    private final String host;
    private final int port;
    private final HttpsConfigurationBuilder httpsConfiguration;

    public HttpConnection(String host, int port, HttpsConfigurationBuilder httpsConfiguration) {
        this.host = host;
        this.port = port;
        this.httpsConfiguration = httpsConfiguration;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public boolean isSecure() {
        // Passing null for httpsConfiguration makes the endpoint plain HTTP. Any non-null builder,
        // even one with no path or password set, makes it secure.
        return httpsConfiguration != null;
    }

    @Override
    public HttpsConfigurationBuilder getHttpsConfiguration() {
        return httpsConfiguration;
    }

    /**
     * Key store that holds the key and certificate the virtual HTTPS service presents.
     */
    public static class HttpsConfigurationBuilder {

        /**
         * Both values stay null until set, and the builder checks neither of them.
         */
        private String keyStorePath;
        private String keyStorePassword;

        public HttpsConfigurationBuilder withKeyStorePath(String keyStorePath) {
            this.keyStorePath = keyStorePath;
            return this;
        }

        public HttpsConfigurationBuilder withKeyStorePassword(String keyStorePassword) {
            this.keyStorePassword = keyStorePassword;
            return this;
        }

        public String getKeyStorePath() {
            return keyStorePath;
        }

        public String getKeyStorePassword() {
            return keyStorePassword;
        }
    }
}
