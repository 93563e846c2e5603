package com.zalnoren.util.io;

import java.util.Hashtable;

/**
 * A dictionary of resource values, as the ResourceManager hands them out.
 */
public class ExternalizableDictionary extends Hashtable {

    private static final long serialVersionUID = 1L;
}
