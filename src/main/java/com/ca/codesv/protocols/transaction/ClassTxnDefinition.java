/*
 * Holds a transaction's name, its tags and the reflected method behind it. Name and tags are
 * served through TxnDefinition, and InvokerFactory calls the method.
 */
package com.ca.codesv.protocols.transaction;

import com.ca.codesv.sdk.transaction.TxnDefinition;

import java.lang.reflect.Method;
import java.util.List;

/**
 * transaction definition read from a method annotated with TransactionDefinition
 */
public class ClassTxnDefinition implements TxnDefinition {
  private final String name;
  private final List<String> tags;
  private final Method method;

  public ClassTxnDefinition(String name, List<String> tags, Method method) {
    this.name = name;
    // The tags list is stored and returned as given.
    this.tags = tags;
    this.method = method;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public List<String> getTags() {
    return tags;
  }

  public Method getMethod() {
    return method;
  }
}
