package com.ca.codesv.sdk.transaction;

import java.util.List;

/**
 * Which transactions to use: a name (null for any), tags that must all be present, and the
 * services to look in.
 */
public interface TransactionRule {

    String getTxnName();

    List<String> getTags();

    /**
     * An empty string entry stands for every service, as CloudHttpUtils reads it.
     */
    List<String> getServiceNames();
}
