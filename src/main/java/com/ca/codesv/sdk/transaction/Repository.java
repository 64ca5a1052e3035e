package com.ca.codesv.sdk.transaction;

import java.util.List;

/**
 * A source of transactions for virtual services.
 */
public interface Repository {

    boolean checkVirtualServiceName(String virtualServiceName);

    /**
     * Runs the transactions the rule selects and returns them.
     */
    List<Transaction> invokeTransactions(TransactionRule rule);

    void invokeDefaultInitTransaction(String className, String method, String url);
}
