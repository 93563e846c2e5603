/*
 * Checks the cache behind ResourceBundle.getBundle. Repeated calls for one name, locale and bundle
 * return the same object until removeFromCache drops that entry or all entries of the bundle.
 * Entries of another bundle with equal files survive.
 */
package com.zalnoren.util.propertiesfile;

import static org.junit.Assert.*;

import com.zalnoren.util.FelixRule;

import org.junit.Rule;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class ResourceBundleCacheSwitchTest {

    @Rule
    public FelixRule felix = new FelixRule();

    static ResourceBundle get(Bundle b) {
        return ResourceBundle.getBundle("msg/texts", "de", b);
    }

    @Test
    public void cacheServesUntilRemoved() throws Exception {
        String[] files = {"msg/texts.properties=a=root"};
        Bundle b1 = felix.install("b1", ResourceBundleTest.NONE, files);
        Bundle b2 = felix.install("b2", ResourceBundleTest.NONE, files);
        ResourceBundle r1 = get(b1);
        ResourceBundle r2 = get(b2);
        assertSame(r1, get(b1));
        // Removing "msg.texts" must drop the entry fetched as "msg/texts", so both spellings name
        // one entry.
        ResourceBundle.removeFromCache("msg.texts", "de", b1);
        ResourceBundle r = get(b1);
        assertNotSame(r1, r);
        ResourceBundle.removeFromCache(b1);
        assertNotSame(r, get(b1));
        assertSame(r2, get(b2));
        assertNull(ResourceBundle.getBundle("msg/none", "de", b1));
        assertNull(ResourceBundle.getBundle("msg/none", "de", b1));
    }
}
