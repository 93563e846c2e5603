package com.zalnoren.util.propertiesfile;

import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.security.PrivilegedDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Loads the message files of NLS and creates the parameter arrays that NLS pools.
 */
class NLSHelper implements PrivilegedDispatcher, ObjectCreator {

    /** The fields of the class being loaded, by name; ASSIGNED for those already set */
    final Map fields = new HashMap();

    /**
     * Loads the messages of a class: arg1 is the bundle name, arg2 the class.
     */
    public synchronized Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3,
            Object arg4) throws Exception {
        NLS.load((String)arg1, (Class)arg2);
        return null;
    }

    /**
     * Creates a parameter array for NLS.fmt.
     */
    public Object getInstance() {
        return new Object[4];
    }

    /**
     * Reads one properties file and sets each public static non-final field named by a key,
     * unless an earlier, more specific file has set it already.
     * @param name the name of the file
     * @param isAccessible whether the class is public
     * @param input the content of the file
     * @throws IOException if the file can't be read
     */
    void load(String name, boolean isAccessible, InputStream input) throws IOException {
        Properties props = new Properties();
        props.load(input);
        for (Enumeration keys = props.keys(); keys.hasMoreElements();) {
            String key = (String)keys.nextElement();
            Object field = fields.get(key);
            if (field instanceof Field
                    && (((Field)field).getModifiers() & NLS.MOD_MASK) == NLS.MOD_EXPECTED) {
                try {
                    if (!isAccessible) {
                        ((Field)field).setAccessible(true);
                    }
                    ((Field)field).set(null, props.getProperty(key));
                    fields.put(key, NLS.ASSIGNED);
                } catch (Exception e) {
                    throw new RuntimeException("NLS could not set '" + key + "' from " + name + ": " + e);
                }
            }
        }
    }

    /**
     * Clears the fields map after a class is loaded.
     */
    void reset() {
        fields.clear();
    }
}
