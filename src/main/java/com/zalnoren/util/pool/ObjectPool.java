package com.zalnoren.util.pool;

/**
 * A pool of reusable objects, safe across threads. An object is taken with getObject and given
 * back with releaseObject; when the pool is empty a new one is created.
 */
public class ObjectPool {

    /** The class of the pooled objects, or null when a creator makes them */
    private Class clazz;

    /** The creator of the pooled objects, or null when they are instances of clazz */
    private ObjectCreator creator;

    /** The free objects */
    private Object[] free;

    /** The number of free objects */
    private int count;

    /**
     * Creates a pool of instances of a class with a public no-argument constructor.
     * @param clazz the class of the pooled objects
     * @param initial the number of objects created at once
     * @param max the number of free objects the pool keeps at most
     */
    public ObjectPool(Class clazz, int initial, int max) {
        this.clazz = clazz;
        fill(initial, max);
    }

    /**
     * Creates a pool of objects made by a creator.
     * @param creator the creator of the pooled objects
     * @param initial the number of objects created at once
     * @param max the number of free objects the pool keeps at most
     */
    public ObjectPool(ObjectCreator creator, int initial, int max) {
        this.creator = creator;
        fill(initial, max);
    }

    private void fill(int initial, int max) {
        free = new Object[Math.max(initial, max)];
        while (count < initial) {
            free[count++] = create();
        }
    }

    private Object create() {
        try {
            return (creator != null) ? creator.getInstance() : clazz.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Could not create a pooled object: " + e);
        }
    }

    /**
     * Takes a free object from the pool, or creates one when none is free.
     * @return the object
     */
    public Object getObject() {
        synchronized (this) {
            if (count > 0) {
                Object obj = free[--count];
                free[count] = null;
                return obj;
            }
        }
        return create();
    }

    /**
     * Gives an object back to the pool. It is dropped when the pool is full.
     * @param obj the object
     */
    public synchronized void releaseObject(Object obj) {
        if (count < free.length) {
            free[count++] = obj;
        }
    }
}
