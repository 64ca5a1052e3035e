/*
 * Lets the program hijack methods of its own classes. The first handleHijack call stores a
 * transformer and attaches the agent jar to this JVM. agentmain then registers that transformer
 * and retransforms the hijacked classes. Later calls change the entries on the same transformer
 * and retransform again. The instrumentation field is set only in agentmain, and handleHijack uses
 * whether it is null to tell a first hijack from a later one.
 */
package com.ca.codesv.agent;

import com.ca.codesv.agent.hijack.HijackBehavior;

import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Agent {

    private static final Logger logger = LoggerFactory.getLogger(Agent.class);

    private static Agent instance = null;

    private static volatile Instrumentation instrumentation;
    private static volatile AgentTransformer fileTransformer;

    protected Agent() {}

    public static Agent getInstance() {
        if (instance == null) {
            instance = new Agent();
        }

        return instance;
    }

    public static void agentmain(String args, Instrumentation inst) throws Exception {
        logger.debug("agentmain method invoked with args: {} and inst: {}", args, inst);
        try {
            // The attach thread has no context class loader, and javassist's default pool built
            // here would otherwise find no class.
            Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
            instrumentation = inst;
            // Passing true lets the transformer also run on retransformClasses, not only on class
            // loading; without it, classes loaded before the attach would keep their bytes.
            instrumentation.addTransformer(fileTransformer, true);
            retransformClasses();
        } catch (Exception e) {
            logger.error("Agentmain method invocation failed ", e);
            // The attach call fails with it, so handleHijack reports the hijack as not applied.
            throw e;
        }
    }

    private static void retransformClasses() throws UnmodifiableClassException, AgentException {
        // Every class with an entry, enabled or disabled, is retransformed, and a class
        // Class.forName cannot find fails the whole call with AgentException.
        instrumentation.retransformClasses(fileTransformer.getAllTransformedClasses());
    }

    public void handleHijack(String className, String methodName, HijackBehavior hijackBehavior) throws AgentException {
        try {
            if (instrumentation == null) {
                // The transformer must exist before attaching, since agentmain registers this
                // field.
                fileTransformer = new AgentTransformer(className, methodName, hijackBehavior);
                AgentLoader.loadAgent();
            } else {
                fileTransformer.addHijackBehavior(className, methodName, hijackBehavior);
                retransformClasses();
            }
        } catch (Exception e) {
            throw new AgentException("Failed to handle hijack.", e);
        }
    }

    public void removeHijack(String className, String methodName, HijackBehavior hijackBehavior) {
        // Before any hijack there is nothing to remove; retransform failures are only logged, so
        // the caller is not told the old bytes may remain.
        if (fileTransformer != null) {
            fileTransformer.removeHijackBehavior(className, methodName, hijackBehavior);
            try {
                retransformClasses();
            } catch (UnmodifiableClassException e) {
                logger.error("Cannot transform classes after hijack remove.", e);
            } catch (AgentException e) {
                logger.error("Cannot transform classes after hijack remove.", e);
            }
        }
    }

}
