package com.ca.codesv.protocols.transaction.invoker;

import com.ca.codesv.protocols.http.HttpClientRequestHandler;
import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.agent.ConnectionHolder;
import com.ca.codesv.protocols.http.agent.SocketRouter;
import com.ca.codesv.protocols.http.dsl.CodeSvDsl;
import com.ca.codesv.protocols.http.fluent.impl.HttpRequestMessageMatcher;
import com.ca.codesv.protocols.http.fluent.impl.HttpResponseMessageImpl;
import com.ca.codesv.protocols.http.matchers.HttpOperationLoadingMatcher;
import com.ca.codesv.protocols.http.matchers.HttpPathLoadingMatcher;
import com.ca.codesv.protocols.transaction.ClassRepoTransaction;
import com.ca.codesv.protocols.transaction.ClassTxnDefinition;
import com.ca.codesv.protocols.transaction.TransactionException;
import com.google.common.collect.ArrayListMultimap;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.hamcrest.Matcher;
import org.hamcrest.Matchers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * invokes transactions: runs the annotated methods of class transactions and binds dsl
 * transactions to the virtual endpoint of their url
 */
public class InvokerFactory {
  private static final Logger logger = LoggerFactory.getLogger(InvokerFactory.class);
  private static final InvokerFactory instance = new InvokerFactory();

  private InvokerFactory() {
  }

  public static InvokerFactory getInstance() {
    return instance;
  }

  /**
   * calls the annotated method statically, or on a new instance of the class
   *
   * @param definition definition holding the annotated method
   * @param className  name of the class to instantiate
   */
  public void invoke(ClassTxnDefinition definition, String className) {
    Method method = definition.getMethod();
    try {
      Object target = null;
      // Static methods get a null target. Otherwise a no-argument constructor is needed, private
      // allowed, and every call makes a new instance.
      if (!Modifier.isStatic(method.getModifiers())) {
        Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
        constructor.setAccessible(true);
        target = constructor.newInstance();
      }
      method.setAccessible(true);
      // Called with no arguments, so the method must take none.
      method.invoke(target);
    } catch (Exception e) {
      throw new TransactionException("Unable to invoke transaction " + definition.getName() + " of class " + className, e);
    }
  }

  public void invoke(ClassRepoTransaction transaction) {
    invoke(transaction.getDefinition(), transaction.getClassName());
  }

  /**
   * binds the host and port of the dsl's url (secure when an https configuration is given) and
   * adds the dsl's request matcher with its response to that endpoint
   *
   * @param dsl         request matcher, response and url
   * @param httpsConfig https configuration, or null for plain http
   */
  public void invokeWithHttps(CodeSvDsl dsl, HttpConnection.HttpsConfigurationBuilder httpsConfig) {
    URL url = parseUrl(dsl.getUrl());
    // Without an explicit port, the protocol's default is used: 80 for http, 443 for https.
    int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
    SocketRouter router = SocketRouter.INSTANCE;
    // Lookup, adding the invocation and binding run under the router's lock, so dsls for the same
    // host and port add to one handler.
    synchronized (router) {
      ConnectionHolder holder = router.getConnectionHolder(url.getHost(), port);
      HttpClientRequestHandler handler = holder == null
          ? new HttpClientRequestHandler() : (HttpClientRequestHandler) holder.getRequestHandler();
      handler.addInvocation(dsl.getRequest(), dsl.getResponse());
      // Bound on every call, with this call's https configuration or null.
      router.bind(new HttpConnection(url.getHost(), port, httpsConfig), handler);
    }
    logger.info("Virtualized {} {}", dsl.getMethod(), dsl.getUrl());
  }

  /**
   * virtualizes the url for the method with status 200 and no body
   *
   * @param className name of the class asking for it
   * @param method    http method
   * @param url       url to answer
   */
  public void invokeDefault(String className, String method, String url) {
    logger.debug("Default transaction of {}", className);
    URL parsedUrl = parseUrl(url);
    String path = parsedUrl.getPath().isEmpty() ? "/" : parsedUrl.getPath();
    // Method and path must match exactly. getPath leaves out the query, so the expected path has
    // none.
    List<Matcher> matchers = Arrays.<Matcher>asList(new HttpOperationLoadingMatcher(Matchers.equalTo(method)),
        new HttpPathLoadingMatcher(Matchers.equalTo(path)));
    invokeWithHttps(new CodeSvDsl(new HttpRequestMessageMatcher(matchers, Collections.emptyList()),
        new HttpResponseMessageImpl(200, ArrayListMultimap.create(), null), parsedUrl.getProtocol(), method, url), null);
  }

  private static URL parseUrl(String url) {
    try {
      return new URL(url);
    } catch (MalformedURLException e) {
      // A malformed url becomes an unchecked TransactionException that names the url.
      throw new TransactionException("Invalid url of transaction: " + url, e);
    }
  }
}
