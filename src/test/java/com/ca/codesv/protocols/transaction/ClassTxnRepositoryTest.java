/*
 * Checks transactions defined by annotated methods: lookup by name and tags, when the methods run,
 * and errors. Users holds "a" tagged smoke and "b"; Orders holds "A". Each method logs to calls,
 * and Users.a also binds a plain HTTP endpoint that answers /ping with pong.
 */
package com.ca.codesv.protocols.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.codesv.protocols.http.dsl.CodeSvDsl;
import com.ca.codesv.protocols.http.fluent.impl.HttpRequestMessageMatcher;
import com.ca.codesv.protocols.http.fluent.impl.HttpResponseMessageImpl;
import com.ca.codesv.protocols.http.matchers.HttpPathLoadingMatcher;
import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.ca.codesv.sdk.ClassRepositoryConfig;
import com.ca.codesv.sdk.annotation.TransactionDefinition;
import com.ca.codesv.sdk.transaction.Transaction;
import com.google.common.collect.ArrayListMultimap;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.hamcrest.Matcher;
import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;

class ClassTxnRepositoryTest {

  /**
   * Static so annotated methods can log without a reference to the test; each test clears it
   * first.
   */
  static final List<String> calls = new ArrayList<>();

  public static class Users {
    @TransactionDefinition(name = "a", tags = {"smoke"})
    public void userA() {
      calls.add("Users.a");
      List<Matcher> matchers = Collections.singletonList(new HttpPathLoadingMatcher(Matchers.equalTo("/ping")));
      InvokerFactory.getInstance().invokeWithHttps(new CodeSvDsl(new HttpRequestMessageMatcher(matchers, Collections.emptyList()),
          new HttpResponseMessageImpl(200, ArrayListMultimap.create(), "pong".getBytes()), "http", "GET",
          "http://class-repo.example/ping"), null);
    }

    @TransactionDefinition(name = "b")
    public void userB() {
      calls.add("Users.b");
    }
  }

  public static class Orders {
    @TransactionDefinition(name = "A")
    public void orderA() {
      calls.add("Orders.a");
    }
  }

  private static UseTransactionRule rule(String name, String... tags) {
    // Cross-service rule with the given name and tags; passing no tags requires none.
    return UseTransactionRule.RuleBuilder.crossServiceBuilder().forTransaction(name).withTags(tags).build();
  }

  @Test
  void usesMatchingTransactionsOfConfiguredClasses() throws Exception {
    calls.clear();
    ClassRepositoryConfig config = new ClassRepositoryConfig(Users.class, Orders.class);
    // Name "a" matches both Users.a and Orders' "A", so names compare without case and 2 are
    // found.
    List<Transaction> found = TxnRepoStore.getTransactions(config, rule("a"));
    assertEquals(2, found.size());
    // Finding transactions must not run their methods.
    assertTrue(calls.isEmpty());

    // Using them runs both methods in no fixed order, hence containsAll.
    TxnRepoStore.useTransactions(found);
    assertEquals(2, calls.size());
    assertTrue(calls.containsAll(Arrays.asList("Users.a", "Orders.a")));
    assertTrue(TxnRepoStore.getVirtualizedClassTransactions().containsAll(found));

    // Answered by the virtual service that Users.a bound when it ran.
    HttpURLConnection connection = (HttpURLConnection) new URL("http://class-repo.example/ping").openConnection();
    assertEquals(200, connection.getResponseCode());
    assertEquals("pong", IOUtils.toString(connection.getInputStream(), "UTF-8"));

    // Adding tag smoke leaves only Users.a; a null name with no tags matches all 3 methods.
    assertEquals(1, TxnRepoStore.getTransactions(config, rule("a", "smoke")).size());
    assertEquals(3, TxnRepoStore.getTransactions(config, rule(null)).size());
  }

  @Test
  void repositoryInvokesItsClassTransactions() {
    calls.clear();
    // Repository for one class by name: "B" selects userB alone, so neither userA nor Orders runs.
    List<Transaction> invoked = new ClassTxnRepository(Users.class.getName(), "svc").invokeTransactions(rule("B"));
    assertEquals(1, invoked.size());
    assertEquals(Collections.singletonList("Users.b"), calls);
  }

  @Test
  void unknownClassIsTransactionException() {
    // An unloadable class name is expected to surface as TransactionException.
    assertThrows(TransactionException.class,
        () -> new ClassTxnRepository("com.example.Missing", "svc").invokeTransactions(rule("a")));
  }
}
