/*
 * Keeps the set of method hijacks and applies them whenever the JVM loads or retransforms a class.
 * Every access to the set synchronizes on the set itself, because caller threads add and disable
 * entries while transform runs on class-loading threads. transform passes the class bytes through
 * each matching entry in turn, each working on the previous one's output. getAllTransformedClasses
 * supplies the classes to retransform after a change.
 */
package com.ca.codesv.agent;

import com.ca.codesv.agent.hijack.HijackBehavior;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentTransformer implements ClassFileTransformer {

    private static final Logger logger = LoggerFactory.getLogger(AgentTransformer.class);
    private Set<HijackTransformer> hijackTransformers;

    private AgentTransformer() {
        if (hijackTransformers == null) {
            hijackTransformers = new HashSet<HijackTransformer>();
        }
    }

    public AgentTransformer(String className, String methodName, HijackBehavior hijackBehavior) {
        this();
        hijackTransformers.add(new HijackTransformer(className, methodName, hijackBehavior));
    }

    /**
     * A removed hijack's disabled entry gives way to the new one; an enabled entry on the same
     * method is kept.
     */
    public void addHijackBehavior(String className, String methodName, HijackBehavior hijackBehavior) {
        final HijackTransformer hijackTransformer = new HijackTransformer(className, methodName, hijackBehavior);
        synchronized (hijackTransformers) {
            // Example: Foo.bar hijacked with behaviour A and then removed leaves a disabled A
            // entry; adding behaviour B for Foo.bar drops it so add succeeds, while an enabled A
            // would make add see an equal element and keep A.
            hijackTransformers.removeIf(transformer -> transformer.equals(hijackTransformer) && !transformer.isEnabled());
            hijackTransformers.add(hijackTransformer);
        }
    }

    /**
     * Matches by class name, method name and behaviour class, not instance. Entries are only
     * disabled and stay in the set, so the class is still retransformed, until a new hijack of the
     * same method replaces them.
     */
    public void removeHijackBehavior(final String className, final String methodName,
                                     final HijackBehavior hijackBehavior) {
        synchronized (hijackTransformers) {
            for (HijackTransformer transformer : hijackTransformers) {
                if (transformer.getClassName().equals(className)
                    && transformer.getMethodName().equals(methodName)
                    && (transformer.getHijackBehavior().getClass().equals(hijackBehavior.getClass()))) {
                    // Only the flag changes; it is written into the generated code when the class
                    // is next transformed, so removal shows only after the caller retransforms.
                    transformer.disable();
                }
            }
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
        logger.debug("Transforming class {}", className);
        byte[] transformedClassData = classfileBuffer;
        synchronized (hijackTransformers) {
            for (HijackTransformer hijackTransformer : hijackTransformers) {
                // The JVM passes internal names such as com/x/Foo, while entries are matched on
                // dotted names like com.x.Foo.
                if (className.replaceAll("/", ".").equals(hijackTransformer.getClassName())) {
                    logger.debug("Instrument hijackTransformer for class {}", className);
                    transformedClassData = hijackTransformer.transform(transformedClassData);
                }
            }
        }
        // With no matching entry the input bytes come back unchanged.
        return transformedClassData;
    }

    public Class<?>[] getAllTransformedClasses() throws AgentException {
        List<Class<?>> transformedClasses = new ArrayList<Class<?>>();
        synchronized (hijackTransformers) {
            for (HijackTransformer hijackTransformer : hijackTransformers) {
                // One class per entry, so a class with several hijacked methods appears once per
                // method.
                transformedClasses.add(hijackTransformer.getTransformedClass());
            }
        }
        return transformedClasses.toArray(new Class<?>[transformedClasses.size()]);
    }

}
