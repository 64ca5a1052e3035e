/*
 * Checks that the agent hijacks methods of one class in four modes, and that a hijack can be
 * removed and installed again. Each behavior either logs a call or changes what the target
 * returns, and the assertions trace the expected results.
 */
package com.ca.codesv.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ca.codesv.agent.hijack.HijackBehavior;
import com.ca.codesv.agent.hijack.HijackContext;
import com.ca.codesv.agent.hijack.HijackMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class AgentTest {

    /**
     * Static so the behaviors and the target, which hold no reference to the test, share one log.
     */
    static final List<String> calls = new ArrayList<>();

    public static class Target {
        public String before(String s) {
            calls.add("body " + s);
            return s;
        }

        public String after(String s) {
            return s + "!";
        }

        public int afterReturn(int i) {
            return i + 1;
        }

        public int replace(int i) {
            return i;
        }
    }

    public static class Before implements HijackBehavior {
        public HijackMode getHijackMode() {
            return HijackMode.BEFORE_METHOD;
        }

        public Object execute(HijackContext context) {
            calls.add("before " + context.getMethodArgs()[0]);
            return null;
        }
    }

    public static class After implements HijackBehavior {
        public HijackMode getHijackMode() {
            return HijackMode.AFTER_METHOD;
        }

        public Object execute(HijackContext context) {
            calls.add("after " + context.getReturnValue());
            // The after-method behavior's return value is dropped: after("b") still returns "b!".
            return "ignored";
        }
    }

    public static class AfterReturn implements HijackBehavior {
        public HijackMode getHijackMode() {
            return HijackMode.AFTER_RETURN_METHOD;
        }

        public Object execute(HijackContext context) {
            // Replaces the return value: afterReturn(1) gets 2 from the body, and multiplying by
            // 10 gives 20.
            return (Integer) context.getReturnValue() * 10;
        }
    }

    public static class Replace implements HijackBehavior {
        public HijackMode getHijackMode() {
            return HijackMode.REPLACE_BODY;
        }

        public Object execute(HijackContext context) {
            int i = (Integer) context.getMethodArgs()[0];
            // A negative input lets the body run and its result stands, so replace(-3) returns -3.
            // For 5, execution stops and -5 is returned.
            context.setContinueExecution(i < 0);
            return -i;
        }
    }

    @Test
    void hijacksEachModeOfOneClassAndRemoves() throws Exception {
        String target = Target.class.getName();
        Agent.getInstance().handleHijack(target, "before", new Before());
        Agent.getInstance().handleHijack(target, "after", new After());
        Agent.getInstance().handleHijack(target, "afterReturn", new AfterReturn());
        Agent.getInstance().handleHijack(target, "replace", new Replace());
        Target t = new Target();
        // Cleared after the hijacks are installed, so only calls made by the assertions are
        // logged.
        calls.clear();

        assertEquals("a", t.before("a"));
        assertEquals("b!", t.after("b"));
        assertEquals(Arrays.asList("before a", "body a", "after b!"), calls);
        assertEquals(20, t.afterReturn(1));
        assertEquals(-5, t.replace(5));
        assertEquals(-3, t.replace(-3));

        // Removal uses a new Replace instance, and replace(5) then returns 5 from the body again,
        // so removal must not depend on the registered instance.
        Agent.getInstance().removeHijack(target, "replace", new Replace());
        assertEquals(5, t.replace(5));
        Agent.getInstance().handleHijack(target, "replace", new Replace());
        assertEquals(-5, t.replace(5));
    }
}
