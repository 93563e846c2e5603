package com.zalnoren.mbs.services.transaction;

/**
 * The transaction manager of the framework.
 */
public interface TransactionManager {

    /**
     * @return the transaction of the calling thread, or null when it has none
     */
    public TransactionContext getTransaction();
}
