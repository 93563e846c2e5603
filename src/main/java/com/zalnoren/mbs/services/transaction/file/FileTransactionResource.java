package com.zalnoren.mbs.services.transaction.file;

import com.zalnoren.mbs.services.transaction.TransactionContext;
import com.zalnoren.mbs.services.transaction.TransactionManager;
import com.zalnoren.mbs.services.transaction.TransactionResource;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.hash.HashLongObjNS;

import java.io.File;
import java.io.IOException;

/**
 * Base class for implementing transactionalized file operations.
 */
public abstract class FileTransactionResource implements TransactionResource {
  /**
   * System property holding the class name of an optional FileTransaction implementation.
   */
  public final static String FILE_TRANSACTION_PROP = "mbs.transactions.file.impl.class";

  /**
   * File remove operation should register on file level to be prepared as FILE_REMOVE
   */
  public final static int FILE_REMOVE = 1;
  /**
   * File creation operation should register on file level to be prepared as FILE_CREATE
   */
  public final static int FILE_CREATE = 1 << 1;
  /**
   * Temporary file creation operation should register on file level to be prepared as FILE_CREATE_TEMP
   */
  public final static int FILE_CREATE_TEMP = 1 << 2;
  /**
   * File modification operation should register on file level to be prepared as FILE_MODIFY
   */
  public final static int FILE_MODIFY = 1 << 3;


  /**
   * Transaction manager to which the transaction callbacks should be delegated
   */
  protected TransactionManager transactionManager;

  private final HashLongObjNS transactions = new HashLongObjNS(5);

  public void commit(final TransactionContext transaction) {
    long pid = transaction.getPid();
    FileTransaction data = (FileTransaction)transactions.get(pid);
    if (data != null) {
      data.commit();
    }
    // deleting the transaction in commit()
    transactions.remove(pid);
  }

  public void rollback(final TransactionContext transaction) {
    FileTransaction data = (FileTransaction)transactions.remove(transaction.getPid());
    if (data != null) {
      data.rollback();
    }
  }

  /**
   * Marks the passed file with the passed operation type. If there is no current transaction
   * nothing is done.
   * @param operation the type file operation to mark
   * @param file the file to operate on
   * @throws IOException if marking the file fails
   */
  protected void mark(int operation, File file) throws IOException {
    TransactionContext transaction = transactionManager.getTransaction();
    if (transaction != null) {
      long pid = transaction.getPid();
      FileTransaction data = (FileTransaction)transactions.get(pid);
      if (data == null) {
        data = newFileTransaction();
        data.init(transaction);
        transactions.put(pid, data);
      }
      data.mark(operation, file);
    }
  }

  /**
   * @return a new FileTransaction to be added for processing of the current transaction in the <code>mark()</code> method.
   */
  protected FileTransaction newFileTransaction() {
    FileTransaction ret = null;
    if (FILE_TRANSACTION_IMPL != null) {
      try {
        ret = (FileTransaction)Class.forName(FILE_TRANSACTION_IMPL).newInstance();
      } catch (Throwable t) {
        // nullify and use the plain version.
        FILE_TRANSACTION_IMPL = null;
      }
    }

    if (ret == null) {
      ret = new FileTransactionPlain();
    }
    return ret;
  }

  public abstract void prepare(TransactionContext transaction) throws Exception;

  /**
   * The impl class specified globally.
   */
  private static String FILE_TRANSACTION_IMPL = PropertyUtils.getProperty(null, FILE_TRANSACTION_PROP, null);

}
