package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.ca.codesv.sdk.transaction.Transaction;

/**
 * inner descriptor of transaction from class repo
 */
public class ClassRepoTransaction implements Transaction {
  private ClassTxnDefinition definition;
  private String className;

  /**
   * constructor with definition and class name. Method : {@link #virtualize()}
   * will invoke definition with provided class name
   *
   * @param definition transaction definition with the annotated method
   * @param className  name of class declaring the method
   */
  public ClassRepoTransaction(ClassTxnDefinition definition, String className) {
    this.definition = definition;
    this.className = className;
  }

  /**
   * transaction definition from invoked method
   *
   * @return definition from annotation in invoked method
   */
  public ClassTxnDefinition getDefinition() {
    return definition;
  }

  /**
   * class name in which is the method declared annotated with {@link com.ca.codesv.sdk.annotation.TransactionDefinition}
   *
   * @return name of class
   */
  public String getClassName() {
    return className;
  }

  /**
   * invokes method declared in TransactionDefinition, in class provided by className
   */
  @Override
  public void virtualize() {
    // Delegates to the shared invoker with both the definition and the class name, so the
    // annotated method is looked up in className at call time.
    InvokerFactory.getInstance().invoke(definition, className);
  }

  @Override
  public String toString() {
    // Starts empty so a missing definition or method prints an empty method name instead of
    // throwing.
    String methodName = "";
    if (definition != null && definition.getMethod() != null) {
      methodName = definition.getMethod().getName();
    }
    return "ClassRepoTransaction{" +
        "from method: " + methodName + ", class: '" + className + '\'' +
        '}';
  }
}
