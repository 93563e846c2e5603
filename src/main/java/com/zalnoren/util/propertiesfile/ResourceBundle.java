package com.zalnoren.util.propertiesfile;

import com.zalnoren.util.security.SecurityUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.service.packageadmin.PackageAdmin;

public class ResourceBundle {
    /** The character used to separate the parts of a cache key. */
    private static final char CACHE_KEY_DELIMITER = '^';

    /** Determines if caching mechanism is used for storing resource bundles. */
    private static boolean hasCache = false;

    /** The resources cache  */
    private static Dictionary cache;

    /** The parent of this resource bundle */
    private ResourceBundle parent;

    /** Name of this resource bundle */
    private String name;

    /** Locale of this resource bundle */
    private String locale;

    /** Resources implementation */
    protected Hashtable resources;

    /** Empty bundle denoting that the properties file is missing */
    private static ResourceBundle EMPTY_RESOURCE = null;

    static {
        // Caching is fixed once per class load. EMPTY_RESOURCE stays null without it.
        hasCache = new SecurityUtil(false).getBooleanProperty("mbs.resourcebundle.cache");
        if (hasCache) {
            cache = new Hashtable(10);
            EMPTY_RESOURCE = new ResourceBundle("", null);
        }
    }

    /** Protected constructor */
    protected ResourceBundle(String name, Hashtable resources) {
        this.name = name;
        this.resources = resources;
        // The system default locale is used until getBundle calls setLocale with the variant
        // actually loaded.
        this.locale = Locale.getDefault().toString();
    }

    /**
     * Return a bundle locale.
     * @category ServiceI
     * @return Bundles locale
     */
    public String getLocale() {
        return locale;
    }

    /**
     * Return the value associated with a key in the
     * bundle resources. If the key is not present in
     * the bundle's hashtable, try to resolve the key
     * in its parent bundles.
     * @category ServiceI
     * @param key     key to search for
     * @return        value associated with the bundle's key
     * @exception MissingResourceException if there is no value for this key
     */
    public Object getObject(String key) throws MissingResourceException {
        Object obj = null;
        // resources may be null, as in EMPTY_RESOURCE; the lookup then goes to the parent or
        // fails.
        if (resources != null) {
            obj = resources.get(key);
        }
        if (obj == null && parent != null) {
            // Keys resolve recursively up the parent chain, from the most specific locale to the
            // root.
            obj = parent.getObject(key);
        }
        if (obj == null) {
            throw new MissingResourceException("No such key", name, key);
        }
        return obj;
    }

    /**
     * Set a bundle locale.
     * @param locale
     */
    protected void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * Set the parent of a bundle.
     * @param parent
     */
    protected void setParent(ResourceBundle parent) {
        this.parent = parent;
    }

    /**
     * Performs properties file search and loading for each variant of
     * the given locale (or of the system default locale if none is given),
     * from the root locale to the most specific one; each loaded bundle
     * becomes the parent of the next one. When caching is enabled, a
     * resource that was not found is not searched for again.
     * @category ServiceI
     * @param name      name of the resource bundle to find.
     * @param locale    locale to be used to find the resource bundle of
     * @param loader    bundle whose resources are used
     * @return          resource bundle corresponding to the name and locale
     */
    public static ResourceBundle getBundle(String name, String locale, Bundle loader) {
        ResourceBundle bundle = null;
        if (locale == null) {
            locale = Locale.getDefault().toString();
        }
        if (name.indexOf('.') != -1) {
                name = name.replace('.', '/');
        }
        Vector locales = NLS.makeLocaleVariants(locale);
        // size is the index of the root variant "", so the loop runs from root to most specific.
        // Example: "en_US" gives variants [en_US, en, ""], so the files tried are name.properties,
        // name_en.properties, then name_en_US.properties.
        int size = locales.size() - 1;
        String key = null;

        for (int i = size; i >= 0; i--) {
            String currentLocale = (String)locales.elementAt(i);
            if (hasCache) {
                // Cache key is bundleId^locale^name. removeFromCache relies on the id being the
                // part before the first '^'.
                key = new StringBuffer().append(loader.getBundleId()).append(CACHE_KEY_DELIMITER).append(
                            currentLocale).append(CACHE_KEY_DELIMITER).append(name).toString();

                //lookup the cache for the bundle corresponding to the bid, locale and name
                ResourceBundle x = (ResourceBundle)cache.get(key);
                // A cached entry is taken only while nothing real has loaded yet. Otherwise the
                // file is read again so that its parent is the bundle just built.
                if (x != null && (bundle == null || bundle == EMPTY_RESOURCE)) {
                    bundle = x;
                    continue;
                }
            }
            String currentName = new StringBuffer().append(name).append(
                        (i != size ? "_" : "")).append(currentLocale).append(".properties").toString();
            try {
                URL url = loader.getResource(currentName);
                if (url == null) {
                    if (hasCache) {
                        // key is non-null here only because it was built above under the same
                        // hasCache condition.
                        cache.put(key, EMPTY_RESOURCE);
                    }
                    continue;
                }

                InputStream is = url.openStream();
                Properties props = new Properties();
                try {
                    props.load(is);
                } finally {
                    is.close();
                }
                ResourceBundle x = new ResourceBundle(currentName, props);
                x.setLocale(currentLocale);
                // The previous, less specific bundle becomes the parent; null for the first one
                // found.
                x.setParent(bundle);
                bundle = x;
            } catch (IOException e) {
                if (hasCache) {
                    cache.put(key, EMPTY_RESOURCE);
                }
                continue;
            }
            if (hasCache) {
                cache.put(key, bundle);
            }
        }
        // A chain made only of the missing marker is reported as null.
        return (bundle == EMPTY_RESOURCE) ? null : bundle;
    }

   /**
     * Performs properties file search and loading for each variant of
     * the given locale (or of the system default locale if none is given),
     * from the root locale to the most specific one; each loaded bundle
     * becomes the parent of the next one. The files are looked up as entries
     * of the bundle (of its host if the bundle is a fragment) and then of
     * its fragments. When caching is enabled, a resource that was not found
     * is not searched for again.
     * @category ServiceI
     * @param name      name of the resource bundle to find.
     * @param locale    locale to be used to find the resource bundle of
     * @param loader    bundle whose entries are used
     * @param pkgAdmin  package admin used to find hosts and fragments
     * @return          resource bundle corresponding to the name and locale
     */
    public static ResourceBundle getBundle(
            String name, String locale, Bundle loader, PackageAdmin pkgAdmin) {
        ResourceBundle bundle = null;
        if (locale == null) {
            locale = Locale.getDefault().toString();
        }
        if (name.indexOf('.') != -1) {
                name = name.replace('.', '/');
        }
        Vector locales = NLS.makeLocaleVariants(locale);
        int size = locales.size() - 1;
        String key = null;

        // Check if it is a fragment bundle and change the bundle if needed, before any cache key
        // is built, so that all variants are cached under the host
        if (pkgAdmin.getBundleType(loader) == PackageAdmin.BUNDLE_TYPE_FRAGMENT) {
            Bundle[] host = pkgAdmin.getHosts(loader);

            if (host != null) {
                // Only the first host is used.
                loader = host[0];
            }
        }

        for (int i = size; i >= 0; i--) {
            String currentLocale = (String)locales.elementAt(i);
            if (hasCache) {
                key = new StringBuffer().append(loader.getBundleId()).append(CACHE_KEY_DELIMITER).append(
                            currentLocale).append(CACHE_KEY_DELIMITER).append(name).toString();

                //lookup the cache for the bundle corresponding to the bid, locale and name
                ResourceBundle x = (ResourceBundle)cache.get(key);
                // Same cache rule as the other getBundle: a cached entry is only reused before any
                // real bundle is loaded.
                if (x != null && (bundle == null || bundle == EMPTY_RESOURCE)) {
                    bundle = x;
                    continue;
                }
            }
            String currentName = new StringBuffer().append(name).append(
                  (i != size ? "_" : "")).append(currentLocale).append(".properties").toString();
            try {
                // getEntry searches only this bundle's own entries. Fragments are then tried in
                // array order, and the first match wins.
                URL url = loader.getEntry(currentName);
                if (url == null) {
                    // check in fragments
                    Bundle[] fragments = pkgAdmin.getFragments(loader);
                    if (fragments != null) {
                        for (int f = 0; f < fragments.length; f++) {
                            url = fragments[f].getEntry(currentName);
                            if (url != null) {
                                break;
                            }
                        }
                    }
                }

                // No URL from the host or any fragment is handled like a missing file and cached
                // as EMPTY_RESOURCE.
                InputStream is = (url == null) ? null : url.openStream();
                if (is == null) {
                    if (hasCache) {
                        cache.put(key, EMPTY_RESOURCE);
                    }
                    continue;
                }

                Properties props = new Properties();
                try {
                    props.load(is);
                } finally {
                    is.close();
                }
                ResourceBundle x = new ResourceBundle(currentName, props);
                x.setLocale(currentLocale);
                x.setParent(bundle);
                bundle = x;
            } catch (IOException e) {
                if (hasCache) {
                    cache.put(key, EMPTY_RESOURCE);
                }
                continue;
            }
            if (hasCache) {
                cache.put(key, bundle);
            }
        }
        return (bundle == EMPTY_RESOURCE) ? null : bundle;
    }

   /**
     * Returns an array of locales for which the message files exist.
     * @category ServiceI
     * @param name      name of the resource bundle to find.
     * @param loader    bundle whose resources will be used.
     * @return           array of locales for which message files for the name exist.
     */
    public static String[] getLocales(String name, Bundle loader) {
        if (name.indexOf('.') != -1) {
            name = name.replace('.', '/');
        }
        int index = name.lastIndexOf('/');
        // Lists the directory of name (the root "" when there is none). The returned paths include
        // that directory prefix, which the character comparison below relies on.
        Enumeration enumEntryPaths = loader.getEntryPaths(index == -1 ? "" : name.substring(0, index));
        if (enumEntryPaths != null) {
            Vector locales = new Vector(4);
            while (enumEntryPaths.hasMoreElements()) {
                String file = (String)enumEntryPaths.nextElement();
                if (file.endsWith(".properties")) {
                    int lastIndex = name.length();
                    // 11 is the length of ".properties". This skips name.properties itself and any
                    // shorter file. Example: "msg/texts_de.properties" has 23 characters; 23 - 11
                    // = 12, which exceeds 9, the length of "msg/texts".
                    if (file.length() - 11 <= lastIndex) continue;
                    int i;
                    // Compares only the part after the directory, since the prefix already
                    // matches. For the example, i reaches 9, where the file has '_'; the locale is
                    // substring(10, 12), which is "de".
                    for (i = index + 1; i < lastIndex && file.charAt(i) == name.charAt(i); i++);
                    if (i == lastIndex && file.charAt(i) == '_') {
                        i++; // skip '_'
                        locales.addElement(file.substring(i, file.length() - 11));
                    }
                }
            }

            if (locales.size() > 0) {
                String[] result = new String[locales.size()];
                locales.copyInto(result);
                return result;
            }
        }
        // null, not an empty array, when no localized file exists.
        return null;
    }

    /**
     * Removes a bundle for the specified name and locale from the cache if available.
     * @param name      to the properties file
     * @param locale    bundle's locale
     * @param loader Bundle
     */
    public static void removeFromCache(String name,
            String locale, Bundle loader) {

        if (hasCache) {
            if (locale == null) {
                locale = Locale.getDefault().toString();
            }
            if (name.indexOf('.') != -1) {
                    name = name.replace('.', '/');
            }
            Vector locales = NLS.makeLocaleVariants(locale);
            int size = locales.size() - 1;

             // Clears the same keys getBundle would build for every variant of the locale.
             for (int i = size; i >= 0; i--) {
                 String currentLocale = (String)locales.elementAt(i);
                 String key = new StringBuffer().append(loader.getBundleId()).append(CACHE_KEY_DELIMITER).append(
                                                    currentLocale).append(CACHE_KEY_DELIMITER).append(name).toString();

                 //remove cached bundle specified by key
                cache.remove(key);
            }
        }
    }

    /**
     * Removes from the cache all resource bundles belonging to a specified bundle
     * @param loader Bundle whose bundles should be removed
     */
    public static void removeFromCache(Bundle loader) {
        if (hasCache) {
            long bid = loader.getBundleId();
            Enumeration enumCache = cache.keys();

            while (enumCache.hasMoreElements()) {
                String key = (String) enumCache.nextElement();
                try {
                    // Keys whose prefix does not parse as a long are skipped by the empty catch.
                    if (bid == Long.parseLong(key.substring(0, key.indexOf(CACHE_KEY_DELIMITER)))) {
                        cache.remove(key);
                    }
                } catch (Exception ex) { }
            }
        }
    }
}
