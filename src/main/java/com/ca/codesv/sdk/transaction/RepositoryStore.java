package com.ca.codesv.sdk.transaction;

/**
 * Holds the repositories and applies a use-transaction rule to them.
 */
public interface RepositoryStore {

    /**
     * The rule decides which transactions of the held repositories are used.
     */
    void applyUseTransactionRule(TransactionRule rule);
}
