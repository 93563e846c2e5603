package com.zalnoren.util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.apache.felix.framework.FrameworkFactory;

/**
 * Test helper: an embedded Felix for each test, and bundles built as jars by the tests.
 */
public class FelixRule extends TemporaryFolder {

    /** The packages of the classpath that the test bundles import from the system bundle */
    static final String EXTRA = "com.zalnoren.util,com.zalnoren.util.pcommands";

    private Framework framework;

    protected void before() throws Throwable {
        super.before();
        Map config = new HashMap();
        config.put(Constants.FRAMEWORK_STORAGE, newFolder("felix").getPath());
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, EXTRA);
        framework = new FrameworkFactory().newFramework(config);
        framework.start();
    }

    protected void after() {
        try {
            framework.stop();
            framework.waitForStop(10000);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            super.after();
        }
    }

    /** @return the context of the system bundle */
    public BundleContext context() {
        return framework.getBundleContext();
    }

    /**
     * Builds a bundle jar and installs it.
     * @param name the symbolic name
     * @param headers more manifest headers, as "Name: value"
     * @param files entries, as "path=content"
     */
    public Bundle install(String name, String[] headers, String[] files) throws Exception {
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.putValue("Manifest-Version", "1.0");
        main.putValue("Bundle-ManifestVersion", "2");
        main.putValue("Bundle-SymbolicName", name);
        for (int i = 0; i < headers.length; i++) {
            int colon = headers[i].indexOf(": ");
            main.putValue(headers[i].substring(0, colon), headers[i].substring(colon + 2));
        }
        File jar = new File(getRoot(), name + ".jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
        for (int i = 0; i < files.length; i++) {
            int eq = files[i].indexOf('=');
            out.putNextEntry(new JarEntry(files[i].substring(0, eq)));
            out.write(files[i].substring(eq + 1).getBytes("ISO-8859-1"));
        }
        out.close();
        return context().installBundle(jar.toURI().toString());
    }

    /**
     * Installs a bundle whose activator is UtilActivator, loaded from the classpath.
     */
    public Bundle installUtil() throws Exception {
        return install("com.zalnoren.util", new String[]{
            "Bundle-Activator: com.zalnoren.util.UtilActivator",
            "Import-Package: com.zalnoren.util"}, new String[0]);
    }
}
