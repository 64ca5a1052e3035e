package com.ca.codesv.sdk.transaction;

/**
 * A transaction that can be made live as a virtual service.
 */
public interface Transaction {

    /**
     * Makes this transaction's virtual service start answering.
     */
    void virtualize();
}
