package com.ca.codesv.protocols.transaction;

/**
 * Raised when transactions cannot be found, read or invoked.
 */
public class TransactionException extends RuntimeException {

  /**
   * Unchecked, so callers need not declare it; the cause is kept.
   */
  public TransactionException(String message, Throwable cause) {
    super(message, cause);
  }
}
