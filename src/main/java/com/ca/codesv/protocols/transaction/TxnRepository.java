/*
 * Base for a service's transaction repository, fixing the service name it answers to.
 */
package com.ca.codesv.protocols.transaction;

import com.ca.codesv.sdk.transaction.Repository;

/**
 * repository of transactions of one virtual service
 */
public abstract class TxnRepository implements Repository {
  private final String virtualServiceName;

  public TxnRepository(String virtualServiceName) {
    this.virtualServiceName = virtualServiceName;
  }

  @Override
  public boolean checkVirtualServiceName(String virtualServiceName) {
    // Comparison is exact and case-sensitive, and a null argument never matches.
    return this.virtualServiceName.equals(virtualServiceName);
  }
}
