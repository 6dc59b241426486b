package com.melnodor.sb.expr;

import com.kabira.platform.DeleteTrigger;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.swbuiltin.TransactionNotifier;

import java.sql.Connection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The key pairs the transaction id with the data source name, so there is one notifier per
 * transaction per data source.
 */
@Key(name = "PrimaryKey", ordered = false, unique = true, fields = {"m_transactionId", "m_dataSourceName"})
/* package scope */ class RuntimeTransactionNotifier extends TransactionNotifier implements RuntimeTransactionState, DeleteTrigger {
  private static final Logger m_logger = LoggerFactory.getLogger(RuntimeTransactionNotifier.class);

  private final String m_transactionId;
  private final String m_dataSourceName;

  /* package scope */ static RuntimeTransactionNotifier getOrCreate(String dataSourceName) {
    KeyManager<RuntimeTransactionNotifier> km = new KeyManager<>();
    KeyQuery<RuntimeTransactionNotifier> kq = km.createKeyQuery(RuntimeTransactionNotifier.class, "PrimaryKey");
    KeyFieldValueList fvl = new KeyFieldValueList();
    // Keyed by the current transaction's identifier, so the same data source gets a separate
    // instance in each transaction.
    fvl.add("m_transactionId", Transaction.getIdentifier().toString());
    fvl.add("m_dataSourceName", dataSourceName);
    kq.defineQuery(fvl);
    // Returns the existing instance for this key, or creates one through the key-field
    // constructor, and write-locks it.
    return kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
  }

  RuntimeTransactionNotifier(@KeyField(fieldName = "m_transactionId") String transactionId,
                             @KeyField(fieldName = "m_dataSourceName") String dataSourceName) {
    m_transactionId = transactionId;
    m_dataSourceName = dataSourceName;
  }

  @Override
  public void setConnection(DataSourceInfoImpl dataSourceInfo, Connection connection) {
    m_logger.debug("setConnection transactionId={}, connection={}", m_transactionId, connection);
    DataSourceTransactionNotifier dataSourceTransactionNotifier =
       new DataSourceTransactionNotifier(m_transactionId, dataSourceInfo, connection);
    // Replaces any notifier already stored under this transaction id and data source.
    m_notifiers.put(notifierKey(), dataSourceTransactionNotifier);
  }

  @Override
  public Optional<Connection> getConnection() {
    Connection conn = null;
    DataSourceTransactionNotifier notifier = m_notifiers.get(notifierKey());
    if (notifier != null) {
      m_logger.debug("getConnection objRef={}, transactionId={}, connection={}",
              ManagedObject.objectToReference(this), m_transactionId, notifier.getConnection());
      conn = notifier.getConnection();
    }
    // Empty when setConnection has not run for this transaction id and data source.
    return Optional.ofNullable(conn);
  }

  @Override
  public void closeConnectionAtTransactionComplete() {
    DataSourceTransactionNotifier notifier = m_notifiers.get(notifierKey());
    if (notifier != null) {
      m_logger.debug("closeConnectionAtTransactionComplete objRef={}, transactionId={}, connection={}",
          ManagedObject.objectToReference(this), m_transactionId, notifier.getConnection());
      notifier.closeConnectionAtTransactionComplete();
    }
  }

  @Override
  public void onPrepare() {
    m_logger.debug("onPrepare transactionId={}", m_transactionId);
    // get rather than remove: the entry must remain for the commit or rollback that follows.
    DataSourceTransactionNotifier notifier = m_notifiers.get(notifierKey());
    if (notifier != null) {
      notifier.onPrepare();
    }
  }

  @Override
  public void onCommit() {
    m_logger.debug("onCommit transactionId={}", m_transactionId);
    // Removed here so the entry does not outlive the transaction.
    DataSourceTransactionNotifier notifier = m_notifiers.remove(notifierKey());
    if (notifier != null) {
      notifier.onCommit();
    }
  }

  @Override
  public void onRollback() {
    m_logger.debug("onRollback objRef={}, transactionId={}", ManagedObject.objectToReference(this), m_transactionId);
    DataSourceTransactionNotifier notifier = m_notifiers.remove(notifierKey());
    if (notifier != null) {
      notifier.onRollback();
    }
  }

  @Override
  public void uponDelete() {
    // Drops the entry when this object is deleted, even if neither commit nor rollback ran.
    m_notifiers.remove(notifierKey());
  }

  private String notifierKey() {
    return m_transactionId + '\u0000' + m_dataSourceName;
  }

  // Static, so shared by every instance in this JVM and not part of any managed object's fields;
  // keyed by transaction id and data source name.
  private static final Map<String, DataSourceTransactionNotifier> m_notifiers = new ConcurrentHashMap<>();
}
