package com.zalnoren.util.propertiesfile;

import com.zalnoren.util.pool.ObjectPool;
import com.zalnoren.util.security.PrivilegedRunner;
import com.zalnoren.util.string.CharBuffer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * Utility base class for substituting parameters into localized messages.
 * <p>
 * Messages can have numbered parameters ({0}, {1}, ...) which will
 * be replaced (by 'fmt()') with a 'toString()' of the objects (or 'null'
 * if the object is null).  If the group '<b>{</b>digit<b>}</b>' appears
 * as part of the message intentionally, you can print '<b>{</b>' by
 * prefixing it with '<b>\</b>'.  Any character following a '<b>\</b>'
 * is copied as is, so '<b>\</b>' itself is printed by doubling it.
 * @see com.zalnoren.util.propertiesfile.ResourceBundle
 * @category Minimal
 */
public abstract class NLS {
    /**
     * A pool of CharBuffer objects to avoid excessive new CharBuffer allocations.
     */
    private static final ObjectPool STRING_BUFFER_POOL;
    /** A helper class instance that is used when loading the messages. */
    private static final NLSHelper HELPER;
    /** A pool of arrays of Objects to avoid excessive new Object[] allocations */
    private static final ObjectPool PARAMS_POOL;
    /** Map of the loaded messages that is used to reload the messages */
    private static final WeakHashMap loadedMessages;

    /**
     *  Protected constructor to prohibit the construction of this object.
     */
    protected NLS() {
    }

    public static final String fmt(String message, Object arg1) {
        Object[] params = (Object[])PARAMS_POOL.getObject();
        try {
            params[0] = arg1;
            return fmt(message, params, 1);
        } finally {
            params[0] = null;
            PARAMS_POOL.releaseObject(params);
        }
    }

    public static final String fmt(String message, Object arg1, Object arg2) {
        Object[] params = (Object[])PARAMS_POOL.getObject();
        try {
            params[0] = arg1;
            params[1] = arg2;
            return fmt(message, params, 2);
        } finally {
            params[1] = null;
            params[0] = null;
            PARAMS_POOL.releaseObject(params);
        }
    }

    public static final String fmt(String message, Object arg1, Object arg2, Object arg3) {
        Object[] params = (Object[])PARAMS_POOL.getObject();
        try {
            params[0] = arg1;
            params[1] = arg2;
            params[2] = arg3;
            return fmt(message, params, 3);
        } finally {
            params[2] = null;
            params[1] = null;
            params[0] = null;
            PARAMS_POOL.releaseObject(params);
        }
    }

    public static final String fmt(String message, Object arg1, Object arg2, Object arg3, Object arg4) {
        Object[] params = (Object[])PARAMS_POOL.getObject();
        try {
            params[0] = arg1;
            params[1] = arg2;
            params[2] = arg3;
            params[3] = arg4;
            return fmt(message, params, 4);
        } finally {
            params[3] = null;
            params[2] = null;
            params[1] = null;
            params[0] = null;
            PARAMS_POOL.releaseObject(params);
        }
    }

    /**
     * Format a pattern with a list of objects.
     * @param   pattern The message to format.
     * @param   params The objects to convert to text and substitute for
     *          the parameters (ie. '{0}', '{1}') that are in message.
     *          These objects can be any type of Object, but NLS will
     *          call toString() of each Object to insert the objects in the
     *          message.  If params is 'null', no parameters are substituted.
     * @return The formatted message.
     */
    public static final String fmt(String pattern, Object[] params) {
        return fmt(pattern, params, params != null ? params.length : 0);
    }

    /**
     * Initialize the message class given the bundle
     * name.  The declared (String) fields of the clazz
     * will be initialized with the values from the localized message file.
     * If the class declares a public static final LOCALE field equal to the
     * default locale, none of the declared fields is modified.
     * @param bundleName The bundle resource name to load.
     * @param clazz The class to initialize.  The class will take
     *              case sensitive names and initialize static
     *              String fields to the values of those keys of
     *              the same name.
     * @exception RuntimeException is thrown if bundleName load fails
     */
    public static final void initializeMessages(String bundleName, Class clazz) {
        try {
            PrivilegedRunner.doPrivileged(null, HELPER, 0, bundleName, clazz, null, null);
            synchronized (HELPER) {
                loadedMessages.put(clazz, bundleName);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Error loading '" + bundleName + "': " + e);
        }
    }

    /**
     * Reloads the messages, initialized using initializeMessages() method.
     */
    public static final void reloadMessages() {
        synchronized (HELPER) {
            Iterator i = loadedMessages.keySet().iterator();
            while (i.hasNext()) {
                try {
                    Class clazz = (Class) i.next();
                    String bundleName = (String) loadedMessages.get(clazz);
                    initializeMessages(bundleName, clazz);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Performs the actual fields initialization, using NLSHelper
     * to load each properties file.
     * The properties files of each variant of the system default locale
     * are loaded, from the most specific variant to the root one.
     * @param bundleName     name of the localized strings file to lookup up.
     * @param clazz          class to initialize.
     * @throws Exception     if any exception occurs.
     */
    static final void load(String bundleName, Class clazz) throws Exception {
        Field[] fieldArray = clazz.getDeclaredFields();
        ClassLoader loader = clazz.getClassLoader();
        String defaultLocale = Locale.getDefault().toString();
        Object fieldLocale = null;
        try {
            Field f = clazz.getDeclaredField("LOCALE");
            if (f != null && ((f.getModifiers() & LOCALE_MASK) == LOCALE_MASK) &&
                defaultLocale.equals(fieldLocale = f.get(null)))
                return;

        } catch (Throwable t) {}

        boolean isAccessible = (clazz.getModifiers() & Modifier.PUBLIC) != 0;
        int len = fieldArray.length;
        Map fields = HELPER.fields;

        //populate the map of fields needing initialization
        for (int i = 0; i < len; i++)
            fields.put(fieldArray[i].getName(), fieldArray[i]);

        //load the properties file of each locale variant that exists
        bundleName = bundleName.replace('.', '/');
        Vector locales = makeLocaleVariants(defaultLocale);
        int size = locales.size();
        for (int i = 0; i < size; i++) {
            Object cur = locales.elementAt(i);

            if (fieldLocale != null && cur.equals(fieldLocale)) {
                HELPER.reset();
                return;
            }
            String name = bundleName + (i != size - 1 ? "_" : "") + cur + ".properties";
            InputStream input = (loader == null) ?
                    ClassLoader.getSystemResourceAsStream(name) :
                    loader.getResourceAsStream(name);

            if (input != null) try {
                HELPER.load(name, isAccessible, input);
            } finally {
                try { input.close(); } catch (Throwable e) {}
            }
        }//for

        //ensure fields initialized
        try {
            for (int i = 0; i < len; i++) {
                Field field = fieldArray[i];
                String name = field.getName();
                if ((field.getModifiers() & MOD_MASK) == MOD_EXPECTED && fields.get(name) != ASSIGNED)
                    throw new RuntimeException("NLS missing key '" + name + "' in " + bundleName);
            }
        } finally {
            HELPER.reset();
        }
    }

    /**
     * Constructor helper routine, to generate locale variants.
     * @param nl     locale name to generate variants for.
     * @return       generated variants, as a vector of strings.
     */
    static final Vector makeLocaleVariants(String nl) {
        Vector result = new Vector(3, 1);
        if (nl.length() > 0) {
            int lastSeparator;
            while ((lastSeparator = nl.lastIndexOf('_')) != -1) {
                result.addElement(nl);
                nl = nl.substring(0, lastSeparator);
            }
            result.addElement(nl);
        }
        result.addElement("");
        return result;
    }

    /**
     * Make parameter substitutions in the pattern string.
     * @param     pattern     the non-null pattern string.
     * @param     params      the replacement variables.
     * @param     pLen        number of usable entries in params.
     * @return    formatted   non-null string after substitutions.
     */
    private static final String fmt(String pattern, Object[] params, int pLen) {
        CharBuffer sb = (CharBuffer) STRING_BUFFER_POOL.getObject();
        try {
            int len = pattern.length();
            for (int i = 0; i < len; i++) {
                int ch = pattern.charAt(i);

                if (ch == '\\') {
                    if (++i < len)
                        sb.append(pattern.charAt(i));

                } else if (ch == '{') {
                    // a parameter reference needs a digit and a closing brace after '{'
                    int num = (i + 2 < len) ? pattern.charAt(i + 1) - '0' : -1;
                    boolean validNum = (0 <= num) && (num <= 9) && num < pLen;

                    if (validNum && pattern.charAt(i + 2) == '}') {
                        sb.append(String.valueOf(params[num]));
                        i += 2;
                    } else
                        sb.append((char) ch);

                } else
                    sb.append((char) ch);
            }
            return sb.toString();
        } finally {
            sb.setLength(0);
            STRING_BUFFER_POOL.releaseObject(sb);
        }
    }

    static {
        STRING_BUFFER_POOL = new ObjectPool(CharBuffer.class, 4, 4);
        HELPER = new NLSHelper();
        PARAMS_POOL = new ObjectPool(HELPER, 4, 4);
        loadedMessages = new WeakHashMap();
    }

    //marker stored in the fields map for fields that have been assigned a value
    static final Object ASSIGNED = new Object();

    //modifiers expected for fields that are to be initialized: public static and not final
    static final int MOD_EXPECTED = Modifier.PUBLIC | Modifier.STATIC;

    //mask to check any field that is supposed to be initialized
    static final int MOD_MASK = MOD_EXPECTED | Modifier.FINAL;

    /** mask used for checking field specifying loaded locale */
    private static final int LOCALE_MASK = MOD_EXPECTED | Modifier.FINAL;
}
