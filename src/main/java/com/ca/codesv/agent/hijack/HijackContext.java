package com.ca.codesv.agent.hijack;

/**
 * State handed from the injected code to a HijackBehavior: the receiver, the arguments and the
 * return value of the hijacked call. Its methods are called by name from injected code.
 */
public class HijackContext {

    private Object context;
    private Object[] methodArgs;
    private Object returnValue;
    /**
     * Starts false in every new context until a behaviour sets it.
     */
    private boolean continueExecution = false;

    /**
     * Injected code calls these accessors by name, so renaming any of them breaks the hijack.
     */
    public Object getContext() {
        return context;
    }

    public void setContext(Object context) {
        this.context = context;
    }

    public Object[] getMethodArgs() {
        return methodArgs;
    }

    public void setMethodArgs(Object[] methodArgs) {
        this.methodArgs = methodArgs;
    }

    public Object getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(Object returnValue) {
        this.returnValue = returnValue;
    }

    public boolean isContinueExecution() {
        return continueExecution;
    }

    public void setContinueExecution(boolean continueExecution) {
        this.continueExecution = continueExecution;
    }
}
