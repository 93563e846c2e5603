package com.zalnoren.mbs.services.transaction;

/**
 * A transaction of the TransactionManager.
 */
public interface TransactionContext {

    /**
     * @return the id of the transaction
     */
    public long getPid();
}
