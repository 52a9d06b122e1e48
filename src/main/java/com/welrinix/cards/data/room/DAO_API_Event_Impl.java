/*
 * Stores and loads event records and the set of subscribed event ids in the local Room database,
 * and implements DAO_API_Event. The constructor builds two insert adapters and three reusable
 * delete statements. The write methods each run one of these inside a transaction. The read
 * methods return RxJava Maybes that run their SELECT only when subscribed, and they rebuild
 * API_Event objects column by column. The three converter fields sit between the object-valued
 * fields (address, event days, card lists) and the text columns that hold them: they turn the
 * values into text when binding and parse the text back when reading.
 */
package com.welrinix.cards.data.room;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.welrinix.cards.data.models.API_Card;
import com.welrinix.cards.data.models.API_Event;
import com.welrinix.cards.data.models.API_EventDay;
import com.welrinix.cards.data.models.API_PostalAddress;
import com.welrinix.cards.data.models.Table_SubscribedEvents;

import io.reactivex.Maybe;

import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class DAO_API_Event_Impl implements DAO_API_Event {
  /**
   * Database that every statement and query in this class runs against; it is also used to open
   * and close the transactions around each write.
   */
  private final RoomDatabase db;

  /**
   * Writes API_Event rows with INSERT OR REPLACE, so a row that conflicts with an existing one
   * replaces it rather than making the insert fail.
   */
  private final EntityInsertionAdapter __insertionAdapterOfAPI_Event;

  /**
   * Writes single-column rows into Table_SubscribedEvents; getAllMine joins these ids against
   * API_Event.
   */
  private final EntityInsertionAdapter __insertionAdapterOfTable_SubscribedEvents;

  /**
   * Reusable compiled statement for removing one event by id; acquired and released around each
   * delete call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  /**
   * Reusable statement that empties Table_SubscribedEvents; API_Event rows are left in place.
   */
  private final SharedSQLiteStatement __preparedStmtOfResetAllSubscribed;

  /**
   * Reusable statement that removes a single subscription id.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearSubscribed;

  /**
   * Converts API_PostalAddress to and from the text stored in the address column; the same
   * instance serves the insert binding and every read method.
   */
  private API_PostalAddress.Converter __postalAddressConverter = new API_PostalAddress.Converter();

  /**
   * Converts the API_EventDay array to and from the eventDays column text.
   */
  private API_EventDay.Converter __eventDayConverter = new API_EventDay.Converter();

  /**
   * One converter instance is shared by three columns: attendees, exhibitors and sponsors are all
   * API_Card arrays.
   */
  private API_Card.Converter __cardConverter = new API_Card.Converter();

  /**
   * Builds every statement object once, up front, so the DAO methods only bind values and execute.
   */
  public DAO_API_Event_Impl(RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfAPI_Event = new EntityInsertionAdapter<API_Event>(__db) {
      public String createQuery() {
        // The column list order fixes the placeholder numbers used in bind below: id is 1, title
        // is 2, and so on up to sponsors at 19. Adding or reordering a column means renumbering
        // every bind call after it.
        return "INSERT OR REPLACE INTO `API_Event`(`id`,`title`,`description`,`logo`,`startDate`,`timeZone`,`timeZoneCode`,`timeZoneOffset`,`brandCode`,`organizerId`,`invitationCode`,`invitationToken`,`invitationUrl`,`address`,`hasSchedule`,`eventDays`,`attendees`,`exhibitors`,`sponsors`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds one event to the 19 placeholders. Nullable object fields become SQL NULL instead of
      // being passed to bindString or bindLong.
      public void bind(SupportSQLiteStatement stmt, API_Event value) {
        // The id and timeZone getters are bound with no null check, unlike the other fields.
        stmt.bindLong(1, value.getId());
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDescription());
        }
        if (value.getLogo() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getLogo());
        }
        if (value.getStartDate() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getStartDate());
        }
        stmt.bindLong(6, value.getTimeZone());
        if (value.getTimeZoneCode() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getTimeZoneCode());
        }
        if (value.getTimeZoneOffset() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getTimeZoneOffset());
        }
        if (value.getBrandCode() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getBrandCode());
        }
        // organizerId is a nullable Integer. Null is stored as SQL NULL, and getAll and the other
        // reads restore it as null rather than 0.
        if (value.getOrganizerId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getOrganizerId());
        }
        if (value.getInvitationCode() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getInvitationCode());
        }
        if (value.getInvitationToken() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getInvitationToken());
        }
        if (value.getInvitationUrl() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getInvitationUrl());
        }
        // The address is stored as the converter's text form. If the converter returns null, the
        // column gets NULL, which the read path hands back to fromString.
        final String _tmp;
        _tmp = __postalAddressConverter.toString(value.getAddress());
        if (_tmp == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, _tmp);
        }
        // The Boolean becomes three states: true is stored as 1, false as 0 and null as NULL. The
        // read path maps any nonzero value back to true.
        final Integer _tmp_1;
        _tmp_1 = value.getHasSchedule() == null ? null : (value.getHasSchedule() ? 1 : 0);
        if (_tmp_1 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = __eventDayConverter.toString(value.getEventDays());
        if (_tmp_2 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, _tmp_2);
        }
        // Attendees, exhibitors and sponsors each go through the same card converter, into columns
        // 17, 18 and 19.
        final String _tmp_3;
        _tmp_3 = __cardConverter.toString(value.getAttendees());
        if (_tmp_3 == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, _tmp_3);
        }
        final String _tmp_4;
        _tmp_4 = __cardConverter.toString(value.getExhibitors());
        if (_tmp_4 == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, _tmp_4);
        }
        final String _tmp_5;
        _tmp_5 = __cardConverter.toString(value.getSponsors());
        if (_tmp_5 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, _tmp_5);
        }
      }
    };
    // Subscription rows carry only the event id, bound as placeholder 1.
    this.__insertionAdapterOfTable_SubscribedEvents = new EntityInsertionAdapter<Table_SubscribedEvents>(__db) {
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Table_SubscribedEvents`(`id`) VALUES (?)";
      }

      public void bind(SupportSQLiteStatement stmt, Table_SubscribedEvents value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // The id is bound at execution time in delete; the query text itself is fixed.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      public String createQuery() {
        final String _query = "DELETE FROM API_Event WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfResetAllSubscribed = new SharedSQLiteStatement(__db) {
      public String createQuery() {
        final String _query = "DELETE FROM Table_SubscribedEvents";
        return _query;
      }
    };
    this.__preparedStmtOfClearSubscribed = new SharedSQLiteStatement(__db) {
      public String createQuery() {
        final String _query = "DELETE FROM Table_SubscribedEvents WHERE id = ?";
        return _query;
      }
    };
  }

  /**
   * Inserts the whole array in one transaction. If any row throws, setTransactionSuccessful is
   * never reached, endTransaction rolls back, and none of the rows are kept.
   */
  @Override
  public void insert(API_Event[] event) {
    db.beginTransaction();
    try {
      __insertionAdapterOfAPI_Event.insert(event);
      // Marks the transaction to commit. It has to come after the insert, so that a failure skips
      // it and leaves the transaction to roll back.
      db.setTransactionSuccessful();
    } finally {
      // Runs in finally so the transaction is always closed, committing only if it was marked
      // successful.
      db.endTransaction();
    }
  }

  /**
   * Single-event form of insert, with the same replace-on-conflict and transactional behaviour.
   */
  @Override
  public void insertOne(API_Event event) {
    db.beginTransaction();
    try {
      __insertionAdapterOfAPI_Event.insert(event);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Records one event id as subscribed. Inserting an id that conflicts with an existing row
   * replaces that row instead of failing.
   */
  @Override
  public void setSubscribed(Table_SubscribedEvents event) {
    db.beginTransaction();
    try {
      __insertionAdapterOfTable_SubscribedEvents.insert(event);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Deletes the event row only. A matching Table_SubscribedEvents row is left behind, so
   * getAllSubscribed can still list the id while getAllMine, whose join needs both rows, no longer
   * returns it.
   */
  @Override
  public void delete(int id) {
    // The shared statement is acquired before the transaction starts and released in finally,
    // after endTransaction, so it is available again for the next caller even if the delete
    // throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    db.beginTransaction();
    try {
      // The id is rebound on every call because the compiled statement is reused across calls.
      _stmt.bindLong(1, id);
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  /**
   * Removes every subscription in one statement; the events themselves stay in API_Event.
   */
  @Override
  public void resetAllSubscribed() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfResetAllSubscribed.acquire();
    db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      __preparedStmtOfResetAllSubscribed.release(_stmt);
    }
  }

  /**
   * Removes one subscription by event id; an id with no row is a no-op.
   */
  @Override
  public void clearSubscribed(int id) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearSubscribed.acquire();
    db.beginTransaction();
    try {
      _stmt.bindLong(1, id);
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      __preparedStmtOfClearSubscribed.release(_stmt);
    }
  }

  /**
   * Returns every stored event. The Maybe runs the query on each subscription. An empty table
   * yields a zero-length array, not an empty Maybe.
   */
  @Override
  public Maybe<API_Event[]> getAll() {
    final String _sql = "SELECT * FROM API_Event";
    // The query object is acquired from Room's pool when getAll is called. It is returned only by
    // the callable's finalize below, so it stays held for as long as the Maybe is reachable.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Maybe.fromCallable(new Callable<API_Event[]>() {
      @Override
      public API_Event[] call() throws Exception {
        // Runs on whatever thread subscribes. The cursor is closed in finally even when a column
        // lookup or a converter throws.
        final Cursor _cursor = db.query(_statement);
        try {
          // Column positions are looked up once by name before the loop, and getColumnIndexOrThrow
          // fails fast if a column is missing from the result.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
          final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("startDate");
          final int _cursorIndexOfTimeZone = _cursor.getColumnIndexOrThrow("timeZone");
          final int _cursorIndexOfTimeZoneCode = _cursor.getColumnIndexOrThrow("timeZoneCode");
          final int _cursorIndexOfTimeZoneOffset = _cursor.getColumnIndexOrThrow("timeZoneOffset");
          final int _cursorIndexOfBrandCode = _cursor.getColumnIndexOrThrow("brandCode");
          final int _cursorIndexOfOrganizerId = _cursor.getColumnIndexOrThrow("organizerId");
          final int _cursorIndexOfInvitationCode = _cursor.getColumnIndexOrThrow("invitationCode");
          final int _cursorIndexOfInvitationToken = _cursor.getColumnIndexOrThrow("invitationToken");
          final int _cursorIndexOfInvitationUrl = _cursor.getColumnIndexOrThrow("invitationUrl");
          final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
          final int _cursorIndexOfHasSchedule = _cursor.getColumnIndexOrThrow("hasSchedule");
          final int _cursorIndexOfEventDays = _cursor.getColumnIndexOrThrow("eventDays");
          final int _cursorIndexOfAttendees = _cursor.getColumnIndexOrThrow("attendees");
          final int _cursorIndexOfExhibitors = _cursor.getColumnIndexOrThrow("exhibitors");
          final int _cursorIndexOfSponsors = _cursor.getColumnIndexOrThrow("sponsors");
          // The array is sized from the row count before iterating. For example, three rows give
          // an array of length 3, filled at indexes 0, 1 and 2 as _index advances.
          final API_Event[] _result = new API_Event[_cursor.getCount()];
          int _index = 0;
          while(_cursor.moveToNext()) {
            final API_Event _item;
            _item = new API_Event();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            _item.setTitle(_tmpTitle);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            _item.setDescription(_tmpDescription);
            final String _tmpLogo;
            _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
            _item.setLogo(_tmpLogo);
            final String _tmpStartDate;
            _tmpStartDate = _cursor.getString(_cursorIndexOfStartDate);
            _item.setStartDate(_tmpStartDate);
            final int _tmpTimeZone;
            _tmpTimeZone = _cursor.getInt(_cursorIndexOfTimeZone);
            _item.setTimeZone(_tmpTimeZone);
            final String _tmpTimeZoneCode;
            _tmpTimeZoneCode = _cursor.getString(_cursorIndexOfTimeZoneCode);
            _item.setTimeZoneCode(_tmpTimeZoneCode);
            final String _tmpTimeZoneOffset;
            _tmpTimeZoneOffset = _cursor.getString(_cursorIndexOfTimeZoneOffset);
            _item.setTimeZoneOffset(_tmpTimeZoneOffset);
            final String _tmpBrandCode;
            _tmpBrandCode = _cursor.getString(_cursorIndexOfBrandCode);
            _item.setBrandCode(_tmpBrandCode);
            final Integer _tmpOrganizerId;
            // isNull is checked first because getInt would turn a NULL organizerId into 0. This
            // way a stored NULL comes back as null.
            if (_cursor.isNull(_cursorIndexOfOrganizerId)) {
              _tmpOrganizerId = null;
            } else {
              _tmpOrganizerId = _cursor.getInt(_cursorIndexOfOrganizerId);
            }
            _item.setOrganizerId(_tmpOrganizerId);
            final String _tmpInvitationCode;
            _tmpInvitationCode = _cursor.getString(_cursorIndexOfInvitationCode);
            _item.setInvitationCode(_tmpInvitationCode);
            final String _tmpInvitationToken;
            _tmpInvitationToken = _cursor.getString(_cursorIndexOfInvitationToken);
            _item.setInvitationToken(_tmpInvitationToken);
            final String _tmpInvitationUrl;
            _tmpInvitationUrl = _cursor.getString(_cursorIndexOfInvitationUrl);
            _item.setInvitationUrl(_tmpInvitationUrl);
            final API_PostalAddress _tmpAddress;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfAddress);
            // Text read from the column is handed straight to the converter, NULL included;
            // whatever fromString returns becomes the address.
            _tmpAddress = __postalAddressConverter.fromString(_tmp);
            _item.setAddress(_tmpAddress);
            final Boolean _tmpHasSchedule;
            final Integer _tmp_1;
            if (_cursor.isNull(_cursorIndexOfHasSchedule)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_cursorIndexOfHasSchedule);
            }
            // Reverses the insert mapping: NULL gives null, 0 gives false, and any other stored
            // integer, 1 or otherwise, gives true.
            _tmpHasSchedule = _tmp_1 == null ? null : _tmp_1 != 0;
            _item.setHasSchedule(_tmpHasSchedule);
            final API_EventDay[] _tmpEventDays;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfEventDays);
            _tmpEventDays = __eventDayConverter.fromString(_tmp_2);
            _item.setEventDays(_tmpEventDays);
            final API_Card[] _tmpAttendees;
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfAttendees);
            _tmpAttendees = __cardConverter.fromString(_tmp_3);
            _item.setAttendees(_tmpAttendees);
            final API_Card[] _tmpExhibitors;
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfExhibitors);
            _tmpExhibitors = __cardConverter.fromString(_tmp_4);
            _item.setExhibitors(_tmpExhibitors);
            final API_Card[] _tmpSponsors;
            final String _tmp_5;
            _tmp_5 = _cursor.getString(_cursorIndexOfSponsors);
            _tmpSponsors = __cardConverter.fromString(_tmp_5);
            _item.setSponsors(_tmpSponsors);
            // Stores the item at the next slot. _index never exceeds the count taken before the
            // loop because moveToNext visits each counted row exactly once.
            _result[_index] = _item;
            _index ++;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Returns the pooled query object when the callable is garbage-collected, not when call
      // finishes, so the statement can be run again by later subscriptions to the same Maybe.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns only the events whose id also appears in Table_SubscribedEvents. Subscription ids with
   * no matching event row are dropped by the inner join.
   */
  @Override
  public Maybe<API_Event[]> getAllMine() {
    // SELECT * over the join yields two columns named id, one from each table. The join condition
    // makes them equal in every returned row.
    final String _sql = "SELECT * FROM API_Event JOIN Table_SubscribedEvents ON API_Event.id=Table_SubscribedEvents.id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Maybe.fromCallable(new Callable<API_Event[]>() {
      @Override
      public API_Event[] call() throws Exception {
        final Cursor _cursor = db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
          final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("startDate");
          final int _cursorIndexOfTimeZone = _cursor.getColumnIndexOrThrow("timeZone");
          final int _cursorIndexOfTimeZoneCode = _cursor.getColumnIndexOrThrow("timeZoneCode");
          final int _cursorIndexOfTimeZoneOffset = _cursor.getColumnIndexOrThrow("timeZoneOffset");
          final int _cursorIndexOfBrandCode = _cursor.getColumnIndexOrThrow("brandCode");
          final int _cursorIndexOfOrganizerId = _cursor.getColumnIndexOrThrow("organizerId");
          final int _cursorIndexOfInvitationCode = _cursor.getColumnIndexOrThrow("invitationCode");
          final int _cursorIndexOfInvitationToken = _cursor.getColumnIndexOrThrow("invitationToken");
          final int _cursorIndexOfInvitationUrl = _cursor.getColumnIndexOrThrow("invitationUrl");
          final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
          final int _cursorIndexOfHasSchedule = _cursor.getColumnIndexOrThrow("hasSchedule");
          final int _cursorIndexOfEventDays = _cursor.getColumnIndexOrThrow("eventDays");
          final int _cursorIndexOfAttendees = _cursor.getColumnIndexOrThrow("attendees");
          final int _cursorIndexOfExhibitors = _cursor.getColumnIndexOrThrow("exhibitors");
          final int _cursorIndexOfSponsors = _cursor.getColumnIndexOrThrow("sponsors");
          // Both lookups ask for the name id and so resolve to the same position. Because the join
          // makes the two ids equal, which of the two columns is picked does not change the
          // result.
          final int _cursorIndexOfId_1 = _cursor.getColumnIndexOrThrow("id");
          final API_Event[] _result = new API_Event[_cursor.getCount()];
          int _index = 0;
          while(_cursor.moveToNext()) {
            final API_Event _item;
            _item = new API_Event();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            _item.setTitle(_tmpTitle);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            _item.setDescription(_tmpDescription);
            final String _tmpLogo;
            _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
            _item.setLogo(_tmpLogo);
            final String _tmpStartDate;
            _tmpStartDate = _cursor.getString(_cursorIndexOfStartDate);
            _item.setStartDate(_tmpStartDate);
            final int _tmpTimeZone;
            _tmpTimeZone = _cursor.getInt(_cursorIndexOfTimeZone);
            _item.setTimeZone(_tmpTimeZone);
            final String _tmpTimeZoneCode;
            _tmpTimeZoneCode = _cursor.getString(_cursorIndexOfTimeZoneCode);
            _item.setTimeZoneCode(_tmpTimeZoneCode);
            final String _tmpTimeZoneOffset;
            _tmpTimeZoneOffset = _cursor.getString(_cursorIndexOfTimeZoneOffset);
            _item.setTimeZoneOffset(_tmpTimeZoneOffset);
            final String _tmpBrandCode;
            _tmpBrandCode = _cursor.getString(_cursorIndexOfBrandCode);
            _item.setBrandCode(_tmpBrandCode);
            final Integer _tmpOrganizerId;
            if (_cursor.isNull(_cursorIndexOfOrganizerId)) {
              _tmpOrganizerId = null;
            } else {
              _tmpOrganizerId = _cursor.getInt(_cursorIndexOfOrganizerId);
            }
            _item.setOrganizerId(_tmpOrganizerId);
            final String _tmpInvitationCode;
            _tmpInvitationCode = _cursor.getString(_cursorIndexOfInvitationCode);
            _item.setInvitationCode(_tmpInvitationCode);
            final String _tmpInvitationToken;
            _tmpInvitationToken = _cursor.getString(_cursorIndexOfInvitationToken);
            _item.setInvitationToken(_tmpInvitationToken);
            final String _tmpInvitationUrl;
            _tmpInvitationUrl = _cursor.getString(_cursorIndexOfInvitationUrl);
            _item.setInvitationUrl(_tmpInvitationUrl);
            final API_PostalAddress _tmpAddress;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfAddress);
            _tmpAddress = __postalAddressConverter.fromString(_tmp);
            _item.setAddress(_tmpAddress);
            final Boolean _tmpHasSchedule;
            final Integer _tmp_1;
            if (_cursor.isNull(_cursorIndexOfHasSchedule)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_cursorIndexOfHasSchedule);
            }
            _tmpHasSchedule = _tmp_1 == null ? null : _tmp_1 != 0;
            _item.setHasSchedule(_tmpHasSchedule);
            final API_EventDay[] _tmpEventDays;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfEventDays);
            _tmpEventDays = __eventDayConverter.fromString(_tmp_2);
            _item.setEventDays(_tmpEventDays);
            final API_Card[] _tmpAttendees;
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfAttendees);
            _tmpAttendees = __cardConverter.fromString(_tmp_3);
            _item.setAttendees(_tmpAttendees);
            final API_Card[] _tmpExhibitors;
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfExhibitors);
            _tmpExhibitors = __cardConverter.fromString(_tmp_4);
            _item.setExhibitors(_tmpExhibitors);
            final API_Card[] _tmpSponsors;
            final String _tmp_5;
            _tmp_5 = _cursor.getString(_cursorIndexOfSponsors);
            _tmpSponsors = __cardConverter.fromString(_tmp_5);
            _item.setSponsors(_tmpSponsors);
            final int _tmpId_1;
            // Sets the id a second time from the second lookup. By the join condition this gives
            // the same value already set above.
            _tmpId_1 = _cursor.getInt(_cursorIndexOfId_1);
            _item.setId(_tmpId_1);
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

  /**
   * Looks up one event by id. The Maybe completes empty when no row matches, because call returns
   * null and Maybe.fromCallable treats a null result as completion without a value.
   */
  @Override
  public Maybe<API_Event> get(int id) {
    final String _sql = "SELECT * FROM API_Event WHERE id = ?";
    // The id is bound here, when get is called, not when the Maybe is subscribed. Every
    // subscription to this Maybe queries the same id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return Maybe.fromCallable(new Callable<API_Event>() {
      @Override
      public API_Event call() throws Exception {
        final Cursor _cursor = db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
          final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("startDate");
          final int _cursorIndexOfTimeZone = _cursor.getColumnIndexOrThrow("timeZone");
          final int _cursorIndexOfTimeZoneCode = _cursor.getColumnIndexOrThrow("timeZoneCode");
          final int _cursorIndexOfTimeZoneOffset = _cursor.getColumnIndexOrThrow("timeZoneOffset");
          final int _cursorIndexOfBrandCode = _cursor.getColumnIndexOrThrow("brandCode");
          final int _cursorIndexOfOrganizerId = _cursor.getColumnIndexOrThrow("organizerId");
          final int _cursorIndexOfInvitationCode = _cursor.getColumnIndexOrThrow("invitationCode");
          final int _cursorIndexOfInvitationToken = _cursor.getColumnIndexOrThrow("invitationToken");
          final int _cursorIndexOfInvitationUrl = _cursor.getColumnIndexOrThrow("invitationUrl");
          final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
          final int _cursorIndexOfHasSchedule = _cursor.getColumnIndexOrThrow("hasSchedule");
          final int _cursorIndexOfEventDays = _cursor.getColumnIndexOrThrow("eventDays");
          final int _cursorIndexOfAttendees = _cursor.getColumnIndexOrThrow("attendees");
          final int _cursorIndexOfExhibitors = _cursor.getColumnIndexOrThrow("exhibitors");
          final int _cursorIndexOfSponsors = _cursor.getColumnIndexOrThrow("sponsors");
          final API_Event _result;
          // Only the first row is read. Any further rows with the same id would be ignored.
          if(_cursor.moveToFirst()) {
            _result = new API_Event();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _result.setId(_tmpId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            _result.setTitle(_tmpTitle);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            _result.setDescription(_tmpDescription);
            final String _tmpLogo;
            _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
            _result.setLogo(_tmpLogo);
            final String _tmpStartDate;
            _tmpStartDate = _cursor.getString(_cursorIndexOfStartDate);
            _result.setStartDate(_tmpStartDate);
            final int _tmpTimeZone;
            _tmpTimeZone = _cursor.getInt(_cursorIndexOfTimeZone);
            _result.setTimeZone(_tmpTimeZone);
            final String _tmpTimeZoneCode;
            _tmpTimeZoneCode = _cursor.getString(_cursorIndexOfTimeZoneCode);
            _result.setTimeZoneCode(_tmpTimeZoneCode);
            final String _tmpTimeZoneOffset;
            _tmpTimeZoneOffset = _cursor.getString(_cursorIndexOfTimeZoneOffset);
            _result.setTimeZoneOffset(_tmpTimeZoneOffset);
            final String _tmpBrandCode;
            _tmpBrandCode = _cursor.getString(_cursorIndexOfBrandCode);
            _result.setBrandCode(_tmpBrandCode);
            final Integer _tmpOrganizerId;
            if (_cursor.isNull(_cursorIndexOfOrganizerId)) {
              _tmpOrganizerId = null;
            } else {
              _tmpOrganizerId = _cursor.getInt(_cursorIndexOfOrganizerId);
            }
            _result.setOrganizerId(_tmpOrganizerId);
            final String _tmpInvitationCode;
            _tmpInvitationCode = _cursor.getString(_cursorIndexOfInvitationCode);
            _result.setInvitationCode(_tmpInvitationCode);
            final String _tmpInvitationToken;
            _tmpInvitationToken = _cursor.getString(_cursorIndexOfInvitationToken);
            _result.setInvitationToken(_tmpInvitationToken);
            final String _tmpInvitationUrl;
            _tmpInvitationUrl = _cursor.getString(_cursorIndexOfInvitationUrl);
            _result.setInvitationUrl(_tmpInvitationUrl);
            final API_PostalAddress _tmpAddress;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfAddress);
            _tmpAddress = __postalAddressConverter.fromString(_tmp);
            _result.setAddress(_tmpAddress);
            final Boolean _tmpHasSchedule;
            final Integer _tmp_1;
            if (_cursor.isNull(_cursorIndexOfHasSchedule)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_cursorIndexOfHasSchedule);
            }
            _tmpHasSchedule = _tmp_1 == null ? null : _tmp_1 != 0;
            _result.setHasSchedule(_tmpHasSchedule);
            final API_EventDay[] _tmpEventDays;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfEventDays);
            _tmpEventDays = __eventDayConverter.fromString(_tmp_2);
            _result.setEventDays(_tmpEventDays);
            final API_Card[] _tmpAttendees;
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfAttendees);
            _tmpAttendees = __cardConverter.fromString(_tmp_3);
            _result.setAttendees(_tmpAttendees);
            final API_Card[] _tmpExhibitors;
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfExhibitors);
            _tmpExhibitors = __cardConverter.fromString(_tmp_4);
            _result.setExhibitors(_tmpExhibitors);
            final API_Card[] _tmpSponsors;
            final String _tmp_5;
            _tmp_5 = _cursor.getString(_cursorIndexOfSponsors);
            _tmpSponsors = __cardConverter.fromString(_tmp_5);
            _result.setSponsors(_tmpSponsors);
          } else {
            // A null result here makes the returned Maybe complete empty instead of emitting.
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

  /**
   * Returns all subscribed ids as objects. An empty table gives a zero-length array, the same as
   * getAll.
   */
  @Override
  public Maybe<Table_SubscribedEvents[]> getAllSubscribed() {
    final String _sql = "SELECT * FROM Table_SubscribedEvents";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Maybe.fromCallable(new Callable<Table_SubscribedEvents[]>() {
      @Override
      public Table_SubscribedEvents[] call() throws Exception {
        final Cursor _cursor = db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          // Sized from the row count in the same way as getAll, then filled in cursor order.
          final Table_SubscribedEvents[] _result = new Table_SubscribedEvents[_cursor.getCount()];
          int _index = 0;
          while(_cursor.moveToNext()) {
            final Table_SubscribedEvents _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            // Each subscription object is built through its constructor from the id alone, since
            // id is the only column read.
            _item = new Table_SubscribedEvents(_tmpId);
            _result[_index] = _item;
            _index ++;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the pooled query object on collection, with the same lifetime as in the other
      // read methods.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
