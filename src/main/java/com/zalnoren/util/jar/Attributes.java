package com.zalnoren.util.jar;

import java.util.Enumeration;
import java.util.Hashtable;

/**
  * Note: does not support Serializable.
  *
  */
public class Attributes extends Hashtable {
    Manifest mf;

   public Attributes(int size, Manifest mfest) {
        super(size);
        mf = mfest;
    }

    public Enumeration keys() {
        return new XEnumeration(super.keys());
    }

    /**
      * to add normalization of keys insert, only valid Strings are accepted
      */
    public Object put(Object key, Object val) {
        // The key must be a non-null String, or the cast or intern() throws. It is interned so
        // that createKey can match it by identity against the predefined names.
        return super.put(mf.createKey(((String)key).intern()), val);
    }

    /**
     * Adds a XString object and corresponding value to the Hashtable but does not check if 
     * this pair is valid. Used only by Manifest objects after checking the validity.
     */
   protected void add(XString key, String val) {
        super.put(key, val);
    }

    /**
     * Stored keys are XStrings, so a String is wrapped before lookup. Any other key type throws
     * IllegalArgumentException instead of returning null.
     */
    public Object get(Object mk) {
        if (mk instanceof String) {
            mk = new XString((String)mk);
            return super.get(mk);
        } else
            throw new IllegalArgumentException();
    }

    // short cut
    protected Object get0(Object mk)       { return super.get(mk); }
    protected void    put0(XString k, String v)  { super.put(k, v); }
    /**
     * These give the unwrapped key enumeration, unlike keys().
     */
    protected Enumeration xkeys()          { return super.keys(); }
}
