/*
 * Stand-in for the TransactionManager service of the host framework, which Apache Felix lacks.
 * Nothing here begins a transaction, so no thread has one.
 */
package com.zalnoren.stubs;

import com.zalnoren.mbs.services.transaction.TransactionContext;
import com.zalnoren.mbs.services.transaction.TransactionManager;

public class TransactionManagerStub implements TransactionManager {

    /**
     * @return null: no thread has a transaction, as nothing here begins one
     */
    public TransactionContext getTransaction() {
        return null;
    }
}
