package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.ca.codesv.sdk.ClassRepositoryConfig;
import com.ca.codesv.sdk.annotation.TransactionDefinition;
import com.ca.codesv.sdk.transaction.Transaction;
import com.ca.codesv.sdk.transaction.TransactionRule;
import com.ca.codesv.sdk.transaction.TxnDefinition;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassTxnRepository extends TxnRepository {

  private static final Logger logger = LoggerFactory.getLogger(ClassTxnRepository.class);
  private String className;

  public ClassTxnRepository(String className, String virtualServiceName) {
    super(virtualServiceName);
    this.className = className;
  }

  /**
   * provides all declared transactions in classes specified in ClassRepositoryConfig
   *
   * @param config definition of classes from which we want to get transactions
   * @param rule   definition of tags and transaction name to be matched
   * @return list already created transactions from class or methods definitions
   */
  public static List<Transaction> getRepositoryTransactions(ClassRepositoryConfig config,
                                                           TransactionRule rule) {
    List<Transaction> transactions = new ArrayList<>();
    try {
      // Each configured class is scanned on its own; a transaction found in two classes yields two
      // entries, each bound to its own class name.
      for (Class clazz : config.getClasses()) {
        List<TxnDefinition> txnDefinitions = findTransactionsByRule(rule, clazz.getName());
        for (TxnDefinition txnDefinition : txnDefinitions) {
          // The cast holds because findTransactionsByRule only ever adds ClassTxnDefinition
          // instances.
          transactions.add(new ClassRepoTransaction((ClassTxnDefinition) txnDefinition, clazz.getName()));
        }
      }
      return transactions;
    } catch (JSONException e) {
      // Only JSON parsing failures are wrapped here; a missing class surfaces as the
      // TransactionException thrown by findTransactionsByRule.
      logger.error("Problem with parsing transactions from the class repository {}", e);
      throw new TransactionException("Problem with parsing transactions from the class repository", e);
    }
  }

  /**
   * Find methods in class with annotation "TransactionDefinition" that match the user provided rule.
   *
   * @param rule      user provided rule with transaction name and tags
   * @param className name of class which will search provide methods and transaction
   *                  definitions
   * @return list of definitions from annotation in class
   */
  private static List<TxnDefinition> findTransactionsByRule(TransactionRule rule, String className) {
    List<TxnDefinition> foundTransactions = new ArrayList<>();
    try {
      Class clazz = Class.forName(className);
      // Only methods declared directly in the class are scanned, so annotated methods inherited
      // from a superclass are not found.
      for (Method method : clazz.getDeclaredMethods()) {
        if (method.isAnnotationPresent(TransactionDefinition.class)) {
          TransactionDefinition transactionDefinition = method.getAnnotation(TransactionDefinition.class);
          List<String> tags = Arrays.asList(transactionDefinition.tags());
          // A null rule name matches every name, and name matching ignores case. Tags must include
          // all rule tags, so an empty rule tag list matches any method, while a null one matches
          // none.
          if ((rule.getTxnName() == null || transactionDefinition.name().equalsIgnoreCase(rule.getTxnName())) &&
              tags != null &&
              rule.getTags() != null &&
              tags.containsAll(rule.getTags())) {
            // Logs the rule name, which is null for a name-less rule, rather than the matched
            // definition name.
            logger.debug("Registering transaction {} from class {} and method {}", rule.getTxnName(), className, method.getName());
            foundTransactions.add(new ClassTxnDefinition(transactionDefinition.name(), tags, method));
          }
        }
      }
      return foundTransactions;
    } catch (ClassNotFoundException e) {
      // Class.forName loads and initializes the class, so a wrong name fails here for the whole
      // rule.
      throw new TransactionException("Unable to register transaction " + rule.getTxnName() + " from class", e);
    }
  }

  /**
   * invokes all declared transactions in classes specified by class repository config
   *
   * @param rule definition of tags and transaction name to be invoked
   * @return list already created transactions from class or methods definitions
   */
  @Override
  public List<Transaction> invokeTransactions(TransactionRule rule) {
    List<Transaction> classRepoTransactions = new ArrayList<>();
    // Each match is invoked as soon as it is built, so a failing invoke leaves earlier ones
    // already invoked and returns nothing.
    for (TxnDefinition definition : findTransactionsByRule(rule, className)) {
      ClassRepoTransaction classRepoTransaction = new ClassRepoTransaction((ClassTxnDefinition) definition, className);
      InvokerFactory.getInstance().invoke(classRepoTransaction);
      classRepoTransactions.add(classRepoTransaction);
    }
    return classRepoTransactions;
  }

  @Override
  public void invokeDefaultInitTransaction(String className, String method, String url) {
    // Class repositories have no default init transaction; callers must not route this call here.
    throw new UnsupportedOperationException();
  }
}
