/*
 * Stores and loads API_Connection rows in a Room-backed SQLite table. Writes bind each entity to
 * an INSERT OR REPLACE statement, and the same converter instances turn dates, locations, media
 * lists and card id arrays into column values and back. Reads are wrapped in RxJava Maybe objects,
 * so a query runs only when the Maybe is subscribed, not when the method is called. Every write,
 * and every read once subscribed, goes through the one RoomDatabase passed to the constructor.
 * Each write runs inside a database transaction.
 */
package com.welrinix.cards.data.room;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.welrinix.cards.data.models.API_Connection;
import com.welrinix.cards.data.models.API_Location;
import com.welrinix.cards.data.models.API_MediaItem;

import io.reactivex.Maybe;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * The unchecked warnings come from the raw EntityInsertionAdapter field and from casting converter
 * results to API_Location and API_MediaItem[].
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DAO_API_Connection_Impl implements DAO_API_Connection {
  // Every statement, cursor and transaction in this class runs against this database.
  private final RoomDatabase __db;

  // Built once in the constructor and shared by insert and insertOne. Its raw type is why the
  // class suppresses unchecked warnings.
  private final EntityInsertionAdapter __insertionAdapterOfAPI_Connection;

  // On write, toLong fills the dateCreated column. Each read path calls fromLong to rebuild the
  // value.
  private final DateConverter __dateConverter = new DateConverter();

  // Encodes the location as a string for the location column. A null result is stored as SQL NULL,
  // and the decoded value is cast back to API_Location on read.
  private final API_Location.Converter __locationConverter = new API_Location.Converter();

  // Encodes the media array as a string for the media column. Reads cast the decoded value back to
  // API_MediaItem[].
  private final API_MediaItem.Converter __mediaConverter = new API_MediaItem.Converter();

  // Stores myAssociatedCardIds as one string column, so an int array fits in a single row.
  private final IntArrayConverter __intArrayConverter = new IntArrayConverter();

  // A reusable statement: deleteAll must acquire it before use and release it afterward so later
  // calls can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Both the insertion adapter and the delete statement are created here, once per DAO, and tied
  // to the given database.
  public DAO_API_Connection_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAPI_Connection = new EntityInsertionAdapter<API_Connection>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a row that conflicts on a unique or primary key column be replaced
        // instead of failing the insert. The column order here fixes the bind indices 1 to 12 used
        // below.
        return "INSERT OR REPLACE INTO `API_Connection`(`id`,`description`,`connectionType`,`siteId`,`introducedById`,`dateCreated`,`contact_id`,`follow`,`location`,`media`,`myAssociatedCardIds`,`myWasOnceOpened`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, API_Connection value) {
        stmt.bindLong(1, value.getId());
        if (value.getDescription() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDescription());
        }
        stmt.bindLong(3, value.getConnectionType());
        // siteId is a boxed Integer, so it is checked before being unboxed into bindLong. A null
        // id becomes NULL in column 4.
        if (value.getSiteId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getSiteId());
        }
        if (value.getIntroducedById() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getIntroducedById());
        }
        // dateCreated has no NULL branch: the converter result is always bound as a number.
        stmt.bindLong(6, __dateConverter.toLong(value.getDateCreated()));
        stmt.bindLong(7, value.getContact_id());
        final int _tmp_1;
        // Booleans are stored as 1 or 0. Reads turn any nonzero value back into true.
        _tmp_1 = value.getFollow() ? 1 : 0;
        stmt.bindLong(8, _tmp_1);
        // The converter result, not the raw field, decides between NULL and a string.
        final String _tmp_2 = __locationConverter.toString(value.getLocation());
        if (_tmp_2 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_2);
        }
        final String _tmp_3 = __mediaConverter.toString(value.getMedia());
        if (_tmp_3 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_3);
        }
        // The card id array goes through the same null-to-NULL rule as location and media.
        final String _tmp_4 = __intArrayConverter.toString(value.getMyAssociatedCardIds());
        if (_tmp_4 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _tmp_4);
        }
        final int _tmp_5;
        _tmp_5 = value.getMyWasOnceOpened() ? 1 : 0;
        stmt.bindLong(12, _tmp_5);
      }
    };
    // No WHERE clause, so running this removes every row in the table.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM API_Connection";
        return _query;
      }
    };
  }

  @Override
  public void insert(API_Connection[] apiConnections) {
    // endTransaction in finally commits only if setTransactionSuccessful was reached. If the third
    // entity of an array of three fails, the first two are rolled back too.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAPI_Connection.insert(apiConnections);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertOne(API_Connection apiConnection) {
    __db.beginTransaction();
    try {
      // A single entity goes through the same shared adapter and the same commit-or-rollback
      // pattern as insert.
      __insertionAdapterOfAPI_Connection.insert(apiConnection);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The shared statement is acquired before the transaction starts and released in finally after
    // endTransaction, so it goes back for reuse even when the delete throws.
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
  public Maybe<API_Connection[]> getAll() {
    // The query is prepared now but only executed inside call, when a subscriber arrives.
    final String _sql = "SELECT * FROM API_Connection";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Maybe.fromCallable completes empty when call returns null. This method always returns an
    // array, so an empty table yields a zero-length array rather than an empty Maybe.
    return Maybe.fromCallable(new Callable<API_Connection[]>() {
      @Override
      public API_Connection[] call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are looked up by name once per query. getColumnIndexOrThrow throws if
          // the table lacks a column, which aborts the read.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          final int _cursorIndexOfConnectionType = _cursor.getColumnIndexOrThrow("connectionType");
          final int _cursorIndexOfSiteId = _cursor.getColumnIndexOrThrow("siteId");
          final int _cursorIndexOfIntroducedById = _cursor.getColumnIndexOrThrow("introducedById");
          final int _cursorIndexOfDateCreated = _cursor.getColumnIndexOrThrow("dateCreated");
          final int _cursorIndexOfContactId = _cursor.getColumnIndexOrThrow("contact_id");
          final int _cursorIndexOfFollow = _cursor.getColumnIndexOrThrow("follow");
          final int _cursorIndexOfLocation = _cursor.getColumnIndexOrThrow("location");
          final int _cursorIndexOfMedia = _cursor.getColumnIndexOrThrow("media");
          final int _cursorIndexOfMyAssociatedCardIds = _cursor.getColumnIndexOrThrow("myAssociatedCardIds");
          final int _cursorIndexOfMyWasOnceOpened = _cursor.getColumnIndexOrThrow("myWasOnceOpened");
          // The array is sized from the row count, and _index fills it in cursor order. With 3
          // rows the slots are 0, 1 and 2.
          final API_Connection[] _result = new API_Connection[_cursor.getCount()];
          int _index = 0;
          while(_cursor.moveToNext()) {
            final API_Connection _item;
            _item = new API_Connection();
            _item.setId(_cursor.getInt(_cursorIndexOfId));
            _item.setDescription(_cursor.getString(_cursorIndexOfDescription));
            _item.setConnectionType(_cursor.getInt(_cursorIndexOfConnectionType));
            final Integer _tmpSiteId;
            // NULL is tested before getInt so that a missing siteId stays null instead of being
            // read as an int.
            if (_cursor.isNull(_cursorIndexOfSiteId)) {
              _tmpSiteId = null;
            } else {
              _tmpSiteId = _cursor.getInt(_cursorIndexOfSiteId);
            }
            _item.setSiteId(_tmpSiteId);
            final Integer _tmpIntroducedById;
            if (_cursor.isNull(_cursorIndexOfIntroducedById)) {
              _tmpIntroducedById = null;
            } else {
              _tmpIntroducedById = _cursor.getInt(_cursorIndexOfIntroducedById);
            }
            _item.setIntroducedById(_tmpIntroducedById);
            final long _tmp = _cursor.getLong(_cursorIndexOfDateCreated);
            // dateCreated is always read with getLong and passed through the converter, mirroring
            // the unconditional bindLong on write.
            _item.setDateCreated(__dateConverter.fromLong(_tmp));
            _item.setContact_id(_cursor.getInt(_cursorIndexOfContactId));
            final boolean _tmpFollow;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfFollow);
            _tmpFollow = _tmp_1 != 0;
            _item.setFollow(_tmpFollow);
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfLocation);
            final API_Location _tmpLocation;
            // The converter's result is cast here. A stored value that decodes to another type
            // would fail at this cast.
            _tmpLocation = (API_Location) __locationConverter.fromString(_tmp_2);
            _item.setLocation(_tmpLocation);
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfMedia);
            final API_MediaItem[] _tmpMedia;
            _tmpMedia = (API_MediaItem[]) __mediaConverter.fromString(_tmp_3);
            _item.setMedia(_tmpMedia);
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfMyAssociatedCardIds);
            _item.setMyAssociatedCardIds(__intArrayConverter.fromString(_tmp_4));
            final boolean _tmpMyWasOnceOpened;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfMyWasOnceOpened);
            _tmpMyWasOnceOpened = _tmp_5 != 0;
            _item.setMyWasOnceOpened(_tmpMyWasOnceOpened);
            _result[_index] = _item;
            _index ++;
          }
          return _result;
        } finally {
          // The cursor is closed whether the mapping finishes or throws, but the query statement
          // stays alive for later subscriptions.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query goes back to Room only when this callable is garbage-collected. Until
        // then, each new subscription reruns the same query.
        _statement.release();
      }
    });
  }

  @Override
  public Maybe<API_Connection[]> getAllOffline() {
    // Only negative ids match: a row with id -3 is returned, while rows with id 0 or 5 are not.
    final String _sql = "SELECT * FROM API_Connection WHERE id < 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Maybe.fromCallable(new Callable<API_Connection[]>() {
      @Override
      public API_Connection[] call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          final int _cursorIndexOfConnectionType = _cursor.getColumnIndexOrThrow("connectionType");
          final int _cursorIndexOfSiteId = _cursor.getColumnIndexOrThrow("siteId");
          final int _cursorIndexOfIntroducedById = _cursor.getColumnIndexOrThrow("introducedById");
          final int _cursorIndexOfDateCreated = _cursor.getColumnIndexOrThrow("dateCreated");
          final int _cursorIndexOfContactId = _cursor.getColumnIndexOrThrow("contact_id");
          final int _cursorIndexOfFollow = _cursor.getColumnIndexOrThrow("follow");
          final int _cursorIndexOfLocation = _cursor.getColumnIndexOrThrow("location");
          final int _cursorIndexOfMedia = _cursor.getColumnIndexOrThrow("media");
          final int _cursorIndexOfMyAssociatedCardIds = _cursor.getColumnIndexOrThrow("myAssociatedCardIds");
          final int _cursorIndexOfMyWasOnceOpened = _cursor.getColumnIndexOrThrow("myWasOnceOpened");
          // Row mapping is identical to getAll. Any column change must be made in all three read
          // methods and in bind.
          final API_Connection[] _result = new API_Connection[_cursor.getCount()];
          int _index = 0;
          while(_cursor.moveToNext()) {
            final API_Connection _item;
            _item = new API_Connection();
            _item.setId(_cursor.getInt(_cursorIndexOfId));
            _item.setDescription(_cursor.getString(_cursorIndexOfDescription));
            _item.setConnectionType(_cursor.getInt(_cursorIndexOfConnectionType));
            final Integer _tmpSiteId;
            if (_cursor.isNull(_cursorIndexOfSiteId)) {
              _tmpSiteId = null;
            } else {
              _tmpSiteId = _cursor.getInt(_cursorIndexOfSiteId);
            }
            _item.setSiteId(_tmpSiteId);
            final Integer _tmpIntroducedById;
            if (_cursor.isNull(_cursorIndexOfIntroducedById)) {
              _tmpIntroducedById = null;
            } else {
              _tmpIntroducedById = _cursor.getInt(_cursorIndexOfIntroducedById);
            }
            _item.setIntroducedById(_tmpIntroducedById);
            final long _tmp = _cursor.getLong(_cursorIndexOfDateCreated);
            _item.setDateCreated(__dateConverter.fromLong(_tmp));
            _item.setContact_id(_cursor.getInt(_cursorIndexOfContactId));
            final boolean _tmpFollow;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfFollow);
            _tmpFollow = _tmp_1 != 0;
            _item.setFollow(_tmpFollow);
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfLocation);
            final API_Location _tmpLocation;
            _tmpLocation = (API_Location) __locationConverter.fromString(_tmp_2);
            _item.setLocation(_tmpLocation);
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfMedia);
            final API_MediaItem[] _tmpMedia;
            _tmpMedia = (API_MediaItem[]) __mediaConverter.fromString(_tmp_3);
            _item.setMedia(_tmpMedia);
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfMyAssociatedCardIds);
            _item.setMyAssociatedCardIds(__intArrayConverter.fromString(_tmp_4));
            final boolean _tmpMyWasOnceOpened;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfMyWasOnceOpened);
            _tmpMyWasOnceOpened = _tmp_5 != 0;
            _item.setMyWasOnceOpened(_tmpMyWasOnceOpened);
            _result[_index] = _item;
            _index ++;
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

  @Override
  public Maybe<API_Connection> get(int id) {
    final String _sql = "SELECT * FROM API_Connection WHERE id = ?";
    // One argument slot is reserved and filled right away, so the id is fixed when get is called,
    // not when the Maybe is subscribed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return Maybe.fromCallable(new Callable<API_Connection>() {
      @Override
      public API_Connection call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          final int _cursorIndexOfConnectionType = _cursor.getColumnIndexOrThrow("connectionType");
          final int _cursorIndexOfSiteId = _cursor.getColumnIndexOrThrow("siteId");
          final int _cursorIndexOfIntroducedById = _cursor.getColumnIndexOrThrow("introducedById");
          final int _cursorIndexOfDateCreated = _cursor.getColumnIndexOrThrow("dateCreated");
          final int _cursorIndexOfContactId = _cursor.getColumnIndexOrThrow("contact_id");
          final int _cursorIndexOfFollow = _cursor.getColumnIndexOrThrow("follow");
          final int _cursorIndexOfLocation = _cursor.getColumnIndexOrThrow("location");
          final int _cursorIndexOfMedia = _cursor.getColumnIndexOrThrow("media");
          final int _cursorIndexOfMyAssociatedCardIds = _cursor.getColumnIndexOrThrow("myAssociatedCardIds");
          final int _cursorIndexOfMyWasOnceOpened = _cursor.getColumnIndexOrThrow("myWasOnceOpened");
          final API_Connection _result;
          // Only the first row is mapped. When no row has the id, the result stays null and the
          // Maybe completes without a value.
          if(_cursor.moveToFirst()) {
            _result = new API_Connection();
            _result.setId(_cursor.getInt(_cursorIndexOfId));
            _result.setDescription(_cursor.getString(_cursorIndexOfDescription));
            _result.setConnectionType(_cursor.getInt(_cursorIndexOfConnectionType));
            final Integer _tmpSiteId;
            if (_cursor.isNull(_cursorIndexOfSiteId)) {
              _tmpSiteId = null;
            } else {
              _tmpSiteId = _cursor.getInt(_cursorIndexOfSiteId);
            }
            _result.setSiteId(_tmpSiteId);
            final Integer _tmpIntroducedById;
            if (_cursor.isNull(_cursorIndexOfIntroducedById)) {
              _tmpIntroducedById = null;
            } else {
              _tmpIntroducedById = _cursor.getInt(_cursorIndexOfIntroducedById);
            }
            _result.setIntroducedById(_tmpIntroducedById);
            final long _tmp = _cursor.getLong(_cursorIndexOfDateCreated);
            _result.setDateCreated(__dateConverter.fromLong(_tmp));
            _result.setContact_id(_cursor.getInt(_cursorIndexOfContactId));
            final boolean _tmpFollow;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfFollow);
            _tmpFollow = _tmp_1 != 0;
            _result.setFollow(_tmpFollow);
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfLocation);
            final API_Location _tmpLocation;
            _tmpLocation = (API_Location) __locationConverter.fromString(_tmp_2);
            _result.setLocation(_tmpLocation);
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfMedia);
            final API_MediaItem[] _tmpMedia;
            _tmpMedia = (API_MediaItem[]) __mediaConverter.fromString(_tmp_3);
            _result.setMedia(_tmpMedia);
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfMyAssociatedCardIds);
            _result.setMyAssociatedCardIds(__intArrayConverter.fromString(_tmp_4));
            final boolean _tmpMyWasOnceOpened;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfMyWasOnceOpened);
            _tmpMyWasOnceOpened = _tmp_5 != 0;
            _result.setMyWasOnceOpened(_tmpMyWasOnceOpened);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Same deferred release as in getAll: the bound id stays in the statement for as long as
        // the Maybe can be resubscribed.
        _statement.release();
      }
    });
  }

  @Override
  public void delete(List<Integer> list) {
    // Builds one placeholder per list element. A list [4, 7, 9] produces DELETE FROM
    // API_Connection WHERE id IN (?,?,?).
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM API_Connection WHERE id IN (");
    final int _inputSize = list.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The statement is compiled fresh on each call, because the number of placeholders depends on
    // the list size.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Integer _item : list) {
      // A null element is bound as NULL. In SQL, id IN (NULL) matches no row, so nulls delete
      // nothing.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // The delete of all listed ids commits or rolls back as one unit, following the same pattern
    // as the inserts.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
