package com.torrorex.galaxis.groovy.jdbc;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Begins, commits and rolls back transactions of the transaction manager; it keeps no state, as
 * each call through its proxy may reach a new instance.
 */
public class TransactionService {

    @Autowired
    private PlatformTransactionManager transactionManager;

    public TransactionStatus begin() {
        return transactionManager.getTransaction(new DefaultTransactionDefinition());
    }

    public void commit(TransactionStatus status) {
        transactionManager.commit(status);
    }

    public void rollback(TransactionStatus status) {
        transactionManager.rollback(status);
    }
}
