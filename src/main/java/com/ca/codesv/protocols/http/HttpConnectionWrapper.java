package com.ca.codesv.protocols.http;

/**
 * Host and port of a virtual endpoint, and its TLS configuration when it is secure.
 */
public interface HttpConnectionWrapper {

    String getHost();

    int getPort();

    boolean isSecure();

    /**
     * For HttpConnection this is null exactly when isSecure returns false.
     */
    HttpConnection.HttpsConfigurationBuilder getHttpsConfiguration();
}
