/*
 * Builds a jar with only a manifest in a temporary file and returns its absolute path, so the
 * Attach API can load Agent from it with retransform and redefine rights.
 */
package com.ca.codesv.agent.util;

import com.ca.codesv.agent.Agent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Writes the agent jar that the Attach API loads: a manifest naming Agent as Agent-Class.
 */
public class AgentJarUtils {

    public static String getAgentJarPath() throws IOException {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue("Agent-Class", Agent.class.getName());
        attributes.putValue("Can-Retransform-Classes", "true");
        attributes.putValue("Can-Redefine-Classes", "true");

        // Each call makes a new temporary file, and deleteOnExit removes it only when the JVM
        // ends, so repeated calls leave one jar per call until then.
        File jarFile = File.createTempFile("virtualization-agent", ".jar");
        jarFile.deleteOnExit();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(jarFile), manifest)) {
            jar.flush();
        }
        return jarFile.getAbsolutePath();
    }
}
