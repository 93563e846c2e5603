/*
 * Tests ResourceBundle lookup in OSGi bundles that FelixRule installs, each file given as
 * "path=contents". getBundle accepts '.' or '/' in the base name and falls back from the full
 * locale through the language to the root file. It uses the default locale for null and returns
 * null when no file exists. The PackageAdmin form also searches attached fragments, and getLocales
 * lists the locale suffixes found for a base name.
 */
package com.zalnoren.util.propertiesfile;

import static org.junit.Assert.*;

import com.zalnoren.util.FelixRule;

import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;

import org.junit.Rule;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.PackageAdmin;

public class ResourceBundleTest {

    @Rule
    public FelixRule felix = new FelixRule();

    static final String[] NONE = new String[0];

    static PackageAdmin packageAdmin(BundleContext bc) {
        return (PackageAdmin)bc.getService(bc.getServiceReference(PackageAdmin.class.getName()));
    }

    Bundle install() throws Exception {
        // other_it shares the folder of texts and textsx_es its prefix, and getLocales must count
        // neither. top_de has no root file.
        return felix.install("rb", NONE, new String[]{"msg/texts.properties=a=root\nb=root",
            "msg/texts_de.properties=a=de", "msg/texts_fr.properties=a=fr",
            "msg/other_it.properties=a=it", "msg/textsx_es.properties=a=es", "top_de.properties=a=top"});
    }

    @Test
    public void getBundleChainsLocaleFiles() throws Exception {
        Bundle b = install();
        // de_AT has no file, so a comes from texts_de and b, which is absent there, comes from the
        // root file. A key found in neither file throws MissingResourceException.
        ResourceBundle rb = ResourceBundle.getBundle("msg.texts", "de_AT", b);
        assertEquals("de", rb.getObject("a"));
        assertEquals("root", rb.getObject("b"));
        try {
            rb.getObject("c");
            fail();
        } catch (MissingResourceException e) {
        }
        assertNull(ResourceBundle.getBundle("msg/none", "de", b));
    }

    @Test
    public void getBundleRules() throws Exception {
        Bundle b = install();
        Locale def = Locale.getDefault();
        Locale.setDefault(new Locale("fr"));
        try {
            assertEquals("fr", ResourceBundle.getBundle("msg/texts", null, b).getObject("a"));
        } finally {
            Locale.setDefault(def);
        }
        // Without top.properties the chain ends at top_de, so the bundle reports locale "de" and b
        // is missing.
        ResourceBundle rb = ResourceBundle.getBundle("top", "de", b);
        assertEquals("de", rb.getLocale());
        try {
            rb.getObject("b");
            fail();
        } catch (MissingResourceException e) {
        }
    }

    @Test
    public void packageAdminFormLooksInHostAndFragments() throws Exception {
        Bundle host = felix.install("host", NONE, new String[]{"msg/texts.properties=a=host\nb=host"});
        Bundle frag = felix.install("frag", new String[]{"Fragment-Host: host"},
            new String[]{"msg/texts_de.properties=a=frag", "msg/texts.properties=b=x"});
        PackageAdmin pa = packageAdmin(felix.context());
        // Resolving all bundles attaches frag to host. With either one as loader, a must come from
        // frag's texts_de and b from host's root file, not from frag's.
        assertTrue(pa.resolveBundles(null));
        Bundle[] loaders = {host, frag};
        for (int i = 0; i < loaders.length; i++) {
            ResourceBundle rb = ResourceBundle.getBundle("msg.texts", "de", loaders[i], pa);
            assertEquals("frag", rb.getObject("a"));
            assertEquals("host", rb.getObject("b"));
        }
    }

    @Test
    public void getLocalesListsExistingFiles() throws Exception {
        Bundle b = install();
        String[] l = ResourceBundle.getLocales("msg.texts", b);
        Arrays.sort(l);
        assertEquals("[de, fr]", Arrays.asList(l).toString());
        assertEquals("[de]", Arrays.asList(ResourceBundle.getLocales("top", b)).toString());
        assertNull(ResourceBundle.getLocales("msg/none", b));
    }
}
