/*
 * Describes one hijack of one method and rewrites class bytes to carry it. transform parses the
 * bytes with javassist, finds the method by name and inserts source code. At run time that code
 * loads HijackContext and the behaviour class through the system class loader. It fills a fresh
 * context with the receiver, the arguments and, in some modes, the return value, then calls
 * execute on a new behaviour instance. The hijack mode picks where the code goes and what is done
 * with execute's result.
 */
package com.ca.codesv.agent;

import com.ca.codesv.agent.hijack.HijackBehavior;
import com.ca.codesv.agent.hijack.HijackContext;

import java.io.ByteArrayInputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.Modifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HijackTransformer {

    private static Logger logger = LoggerFactory.getLogger(HijackTransformer.class);
    private static String ENDING_CURLYBRACKET = "}";
    private static String OPENING_CURLYBRACKET = "{";
    /**
     * Shared by all modes; its result is used only by AFTER_RETURN_METHOD and REPLACE_BODY.
     */
    private static String INVOKE_EXECUTE_METHOD_CODE = "executeMethod.invoke(hijackBehaviorObject, new Object[]{hijackContextObject});\n";

    private String className;
    private String methodName;
    /**
     * Only this instance's class name and hijack mode reach the generated code, which builds its
     * own instance through the no-argument constructor on each call, so state held here is not
     * seen there.
     */
    private HijackBehavior hijackBehavior;
    /**
     * Written into the generated code as a literal, so a change matters only from the next
     * transform on.
     */
    private boolean enabled = true;

    public HijackTransformer(final String className, final String methodName, final HijackBehavior hijackBehavior) {
        this.className = className;
        this.methodName = methodName;
        this.hijackBehavior = hijackBehavior;
    }

    public HijackBehavior getHijackBehavior() {
        return hijackBehavior;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public Class<?> getTransformedClass() throws AgentException {
        try {
            // Accepts slashed or dotted names; a class this class's loader cannot find becomes
            // AgentException.
            return Class.forName(className.replaceAll("/", "."));
        } catch (ClassNotFoundException e) {
            throw new AgentException("Cannot get class for name " + className + ".");
        }
    }

    /**
     * Builds the body from classData, so hijacks of several methods of one class stack up; classData
     * is returned unchanged on any failure.
     */
    public byte[] transform(byte[] classData) {
        try {
            final ClassPool cp = ClassPool.getDefault();

            // The bytes handed in carry the hijacks of earlier transformers of this class.
            final CtClass cc = cp.makeClass(new ByteArrayInputStream(classData));
            // Selected by name alone; if the class declares no such method javassist throws, and
            // the catch below returns the bytes unchanged.
            final CtMethod m = cc.getDeclaredMethod(methodName);

            StringBuffer byteCodeBuffer = new StringBuffer();

            // Example: an enabled entry emits if(true) { ... } and a disabled one if(false) { ...
            // }, so a disabled hijack leaves dead code rather than the untouched method.
            byteCodeBuffer.append("if(").append(enabled).append(") {")
                .append("java.lang.Class hijackContextClass = ClassLoader.getSystemClassLoader().loadClass(\"").append(HijackContext.class.getName()).append("\");\n")
                .append("java.lang.Object hijackContextObject = hijackContextClass.newInstance();\n")
                .append("java.lang.reflect.Method setContextMethod = hijackContextClass.getMethod(\"setContext\", new Class[]{java.lang.Object.class});\n");

            // A static method has no $0 receiver, so a new plain Object is passed as the context
            // instead.
            if (Modifier.isStatic(m.getModifiers())) {
                byteCodeBuffer.append("setContextMethod.invoke(hijackContextObject, new Object[]{new Object()});\n");
            } else {
                byteCodeBuffer.append("setContextMethod.invoke(hijackContextObject, new Object[]{$0});\n");
            }

            // $args is an Object[] of the call's arguments, with primitives boxed.
            byteCodeBuffer.append("java.lang.reflect.Method setMethodArgsMethod = hijackContextClass.getMethod(\"setMethodArgs\", new Class[]{java.lang.Object[].class});\n")
                .append("setMethodArgsMethod.invoke(hijackContextObject, new Object[]{$args});\n").append("java.lang.Class hijackBehaviorClass = ClassLoader.getSystemClassLoader().loadClass(\"")
                .append(hijackBehavior.getClass().getName()).append("\");\n").append("java.lang.Object hijackBehaviorObject = hijackBehaviorClass.newInstance();\n")
                .append("java.lang.reflect.Method executeMethod = hijackBehaviorClass.getMethod(\"execute\", new Class[]{hijackContextClass});\n");

            switch (hijackBehavior.getHijackMode()) {
                // The return value goes to the behaviour, but execute's result is dropped and the
                // method returns what it computed; insertAfter code runs on normal return, not
                // when an exception is thrown.
                case AFTER_METHOD:
                    // In javassist, $_ holds the method's result inside insertAfter, and ($w)
                    // boxes it when it is primitive.
                    byteCodeBuffer.append("java.lang.reflect.Method setReturnValue = hijackContextClass.getMethod(\"setReturnValue\"")
                        .append(", new Class[]{java.lang.Object.class});\n").append("Object retVal = ($w)$_;").append("setReturnValue.invoke(hijackContextObject, new Object[]{retVal});\n")
                        .append(INVOKE_EXECUTE_METHOD_CODE).append(ENDING_CURLYBRACKET);
                    m.insertAfter(byteCodeBuffer.toString());
                    break;
                // Like AFTER_METHOD, except that execute's result, cast to the return type,
                // replaces the value the method returns.
                case AFTER_RETURN_METHOD:
                    byteCodeBuffer.append("java.lang.reflect.Method setReturnValue = hijackContextClass.getMethod(\"setReturnValue\"")
                        .append(", new Class[]{java.lang.Object.class});\n").append("Object retVal = ($w)$_;\n").append("setReturnValue.invoke(hijackContextObject, new Object[]{retVal});\n")
                        .append("$_ = ($r)").append(INVOKE_EXECUTE_METHOD_CODE).append(ENDING_CURLYBRACKET);
                    m.insertAfter(byteCodeBuffer.toString());
                    break;
                // execute runs first, with arguments but no return value set. Example: if
                // isContinueExecution gives Boolean.FALSE, the method returns execute's result and
                // its body never runs; with TRUE that result is discarded.
                case REPLACE_BODY:
                    // isContinueExecution must return something whose toString is "false" for the
                    // original body to be skipped. ($r) casts, and unboxes, to the return type.
                    byteCodeBuffer.append("Object retVal = ").append(INVOKE_EXECUTE_METHOD_CODE)
                        .append("java.lang.reflect.Method isContinueExecution = hijackContextClass.getMethod(\"isContinueExecution\"").append(", new java.lang.Class[0]);\n")
                        .append("Object isContinue = isContinueExecution.invoke(hijackContextObject, new java.lang.Object[0]);\nif(\"false\".equals(isContinue.toString())) {\n")
                        .append("return ($r)retVal;\n}").append(ENDING_CURLYBRACKET);
                    m.insertBefore(byteCodeBuffer.toString());
                    break;
                // execute runs before the body and its result is ignored.
                case BEFORE_METHOD:
                    byteCodeBuffer.append(INVOKE_EXECUTE_METHOD_CODE).append(ENDING_CURLYBRACKET);
                    m.insertBefore(byteCodeBuffer.toString());
                    break;
                default:
                    // Thrown inside the try, so an unknown mode is only logged and the bytes come
                    // back unchanged.
                    throw new AgentException("Unrecognized HijackMode!");
            }
            // Assigned back only once every step above has succeeded, so the returned bytes are
            // either fully rewritten or the input.
            classData = cc.toBytecode();
            // Detach drops the frozen CtClass from the default pool, so the next transform of this
            // class can make it again from the bytes it is given.
            cc.detach();
        } catch (Exception e) {
            logger.error("Failed to transform {} class", className, e);
        }
        return classData;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void disable() {
        this.enabled = false;
    }

    public void enable() {
        this.enabled = true;
    }

    /**
     * Equality covers only class and method names, so a second behaviour on the same method is not
     * added to the HashSet while the first is enabled.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        HijackTransformer that = (HijackTransformer) o;

        if (className != null ? !className.equals(that.className) : that.className != null) {
            return false;
        }
        return methodName != null ? methodName.equals(that.methodName) : that.methodName == null;
    }

    @Override
    public int hashCode() {
        // Built from the same two names as equals, so equal entries hash alike; enabled is left
        // out, so disable does not move an entry within a HashSet.
        int result = className != null ? className.hashCode() : 0;
        result = 31 * result + (methodName != null ? methodName.hashCode() : 0);
        return result;
    }

}
