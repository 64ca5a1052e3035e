package com.ca.codesv.agent;

import com.ca.codesv.agent.util.AgentJarUtils;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLClassLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Attaches the agent jar to the running JVM through the Attach API, loaded reflectively from
 * module jdk.attach, or from tools.jar on a JDK that has one.
 */
public class AgentLoader {

    private static final Logger logger = LoggerFactory.getLogger(AgentLoader.class);

    private static String jarFilePath;

    static {
        try {
            // If this fails, jarFilePath stays null and loadAgent later fails inside the attach
            // call instead of here.
            jarFilePath = AgentJarUtils.getAgentJarPath();
        } catch (Exception e) {
            logger.error("Failed to generate agent jar file", e);
        }
    }

    static void loadAgent() {
        logger.debug("Loading agent...");

        String virtualMachineName = ManagementFactory.getRuntimeMXBean().getName();

        // RuntimeMXBean names commonly take the form "pid@host", for example "1234@box" gives
        // "1234". With no '@', indexOf returns -1 and substring throws.
        int separatorIndex = virtualMachineName.indexOf('@');
        String pid = virtualMachineName.substring(0, separatorIndex);
        try {
            logger.debug("Trying to attach agent to pid {}", pid);
            dynamicLoadOfVirtualMachine(pid);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void dynamicLoadOfVirtualMachine(String pid) throws Exception {
        File javaHome = new File(System.getProperty("java.home"));
        // On a JDK whose java.home ends in "jre", tools.jar sits one level up, for example
        // jdk/jre/../lib/tools.jar; otherwise it is in java.home/lib.
        String toolsPath = javaHome.getName().equalsIgnoreCase("jre") ? (".." + File.separator + "lib" + File.separator + "tools.jar") : ("lib" + File.separator + "tools.jar");

        URL urls[] = {AgentLoader.class.getProtectionDomain().getCodeSource().getLocation(),
            new File(javaHome, toolsPath).getCanonicalFile().toURI().toURL()
        };

        // The system class loader as parent resolves VirtualMachine from module jdk.attach where
        // there is no tools.jar; tools.jar need not be on the application classpath.
        URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader());
        Class<?> utilityClass = loader.loadClass("com.sun.tools.attach.VirtualMachine");
        Object object = utilityClass.getDeclaredMethod("attach", String.class).invoke(null, pid);
        try {
            utilityClass.getMethod("loadAgent", String.class, String.class).invoke(object, jarFilePath, "");
        } finally {
            utilityClass.getMethod("detach").invoke(object);
        }
    }

}
