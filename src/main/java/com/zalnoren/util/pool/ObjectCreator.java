package com.zalnoren.util.pool;

/**
 * Creates the objects of an ObjectPool.
 */
public interface ObjectCreator {

    /**
     * Creates a new object for the pool.
     * @return the new object
     * @throws Exception if the object can't be created
     */
    public Object getInstance() throws Exception;
}
