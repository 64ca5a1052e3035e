package com.ca.codesv.sdk;

/**
 * Source of transactions; the type ("CLASS" or "CLOUD") selects the repository.
 */
public interface RepositoryConfig {

    /**
     * Returns the type string that picks which repository is built.
     */
    String getType();
}
