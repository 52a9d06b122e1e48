/*
 * Reads and writes rows of the SyncedContact table, each pairing a connection id with a phonebook
 * id, two hash strings and a sync flag. The constructor builds two reusable statements on the
 * shared RoomDatabase: an upsert adapter used by insert and insertOne, and a delete-all statement
 * used by deleteAll. Writes run at once, each inside its own transaction. Reads return an RxJava
 * Maybe whose query runs only on subscription, mapping each cursor row back into a SyncedContact.
 */
package com.welrinix.cards.data.room;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.welrinix.cards.data.models.SyncedContact;

import io.reactivex.Maybe;

import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class DAO_SyncedContact_Impl implements DAO_SyncedContact {
  /**
   * Database that every statement and query here runs against; it also opens and closes each
   * write's transaction.
   */
  private final RoomDatabase __db;

  /**
   * Because its SQL is INSERT OR REPLACE and id_connection is the table's primary key, inserting
   * an entry for an existing connection replaces the old row instead of failing.
   */
  private final EntityInsertionAdapter<SyncedContact> __insertionAdapterOfSyncedContact;

  /**
   * Statement shared across deleteAll calls; it is acquired before use and must be released
   * afterwards.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public DAO_SyncedContact_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSyncedContact = new EntityInsertionAdapter<SyncedContact>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `SyncedContact`(`id_connection`,`id_phonebook`,`hash_synchronized`,`hash_phonebook`,`sync`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SyncedContact value) {
        // Bind indices are 1-based and follow the column order in the INSERT above, so reordering
        // those columns means renumbering every bind here.
        stmt.bindLong(1, value.getId_connection());
        stmt.bindLong(2, value.getId_phonebook());
        // A null hash is bound through bindNull, because bindString is given only non-null
        // strings.
        if (value.getHash_synchronized() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getHash_synchronized());
        }
        if (value.getHash_phonebook() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getHash_phonebook());
        }
        final int _tmp;
        // SQLite has no boolean type, so the flag is stored as 1 for true and 0 for false.
        _tmp = value.getSync() ? 1 : 0;
        stmt.bindLong(5, _tmp);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM SyncedContact";
        return _query;
      }
    };
  }

  @Override
  public void insert(final SyncedContact[] decks) {
    // The whole array is written in one transaction, so if any row throws,
    // setTransactionSuccessful is skipped and endTransaction rolls back every row of this call.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSyncedContact.insert(decks);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertOne(final SyncedContact deck) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfSyncedContact.insert(deck);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is acquired before the transaction begins and released in finally after it
    // ends, so it goes back to the shared holder even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public Maybe<SyncedContact[]> getAll() {
    final String _sql = "SELECT * FROM SyncedContact";
    // No bind arguments are needed, because this query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Nothing is queried here; the query runs each time the returned Maybe is subscribed, on
    // whatever thread the subscriber uses.
    return Maybe.fromCallable(new Callable<SyncedContact[]>() {
      @Override
      public SyncedContact[] call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Columns are found by name rather than by position, so SELECT * still maps correctly
          // whatever the stored column order; a missing column throws.
          final int _cursorIndexOfIdConnection = _cursor.getColumnIndexOrThrow("id_connection");
          final int _cursorIndexOfIdPhonebook = _cursor.getColumnIndexOrThrow("id_phonebook");
          final int _cursorIndexOfHashSynchronized = _cursor.getColumnIndexOrThrow("hash_synchronized");
          final int _cursorIndexOfHashPhonebook = _cursor.getColumnIndexOrThrow("hash_phonebook");
          final int _cursorIndexOfSync = _cursor.getColumnIndexOrThrow("sync");
          // The array is sized from the row count up front, so an empty table yields a zero-length
          // array, which the Maybe emits as a value rather than completing empty.
          final SyncedContact[] _result = new SyncedContact[_cursor.getCount()];
          int _index = 0;
          while(_cursor.moveToNext()) {
            final SyncedContact _item;
            final int _tmpId_connection;
            _tmpId_connection = _cursor.getInt(_cursorIndexOfIdConnection);
            final int _tmpId_phonebook;
            _tmpId_phonebook = _cursor.getInt(_cursorIndexOfIdPhonebook);
            final String _tmpHash_synchronized;
            _tmpHash_synchronized = _cursor.getString(_cursorIndexOfHashSynchronized);
            final String _tmpHash_phonebook;
            _tmpHash_phonebook = _cursor.getString(_cursorIndexOfHashPhonebook);
            final boolean _tmpSync;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSync);
            // Any non-zero stored value reads as true: 1 gives true, 0 gives false.
            _tmpSync = _tmp != 0;
            _item = new SyncedContact(_tmpId_connection,_tmpId_phonebook,_tmpHash_synchronized,_tmpHash_phonebook,_tmpSync);
            _result[_index] = _item;
            _index ++;
          }
          return _result;
        } finally {
          // The cursor is closed even when reading a row throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is released only when this callable is finalized rather than after each
        // call, because every subscription reuses the same statement.
        _statement.release();
      }
    });
  }

  @Override
  public Maybe<SyncedContact> getByConnectionId(final int id) {
    final String _sql = "SELECT * FROM SyncedContact WHERE id_connection = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound once here, so every subscription to the returned Maybe queries the same
    // connection id.
    _statement.bindLong(_argIndex, id);
    return Maybe.fromCallable(new Callable<SyncedContact>() {
      @Override
      public SyncedContact call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfIdConnection = _cursor.getColumnIndexOrThrow("id_connection");
          final int _cursorIndexOfIdPhonebook = _cursor.getColumnIndexOrThrow("id_phonebook");
          final int _cursorIndexOfHashSynchronized = _cursor.getColumnIndexOrThrow("hash_synchronized");
          final int _cursorIndexOfHashPhonebook = _cursor.getColumnIndexOrThrow("hash_phonebook");
          final int _cursorIndexOfSync = _cursor.getColumnIndexOrThrow("sync");
          final SyncedContact _result;
          // id_connection is the primary key, so at most one row matches and only the first is
          // read.
          if(_cursor.moveToFirst()) {
            final int _tmpId_connection;
            _tmpId_connection = _cursor.getInt(_cursorIndexOfIdConnection);
            final int _tmpId_phonebook;
            _tmpId_phonebook = _cursor.getInt(_cursorIndexOfIdPhonebook);
            final String _tmpHash_synchronized;
            _tmpHash_synchronized = _cursor.getString(_cursorIndexOfHashSynchronized);
            final String _tmpHash_phonebook;
            _tmpHash_phonebook = _cursor.getString(_cursorIndexOfHashPhonebook);
            final boolean _tmpSync;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSync);
            _tmpSync = _tmp != 0;
            _result = new SyncedContact(_tmpId_connection,_tmpId_phonebook,_tmpHash_synchronized,_tmpHash_phonebook,_tmpSync);
          } else {
            // With no matching row the callable returns null, which Maybe.fromCallable turns into
            // an empty completion rather than an error.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
