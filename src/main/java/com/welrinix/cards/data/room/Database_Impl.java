/*
 * Defines the SQLite schema for five entity tables, creates or checks it whenever the database is
 * opened, and hands out one lazily built DAO per table group. createOpenHelper wraps a
 * RoomOpenHelper delegate that creates the tables on a fresh database, drops them on request, and
 * on open stores the database, starts change tracking and forwards to registered callbacks.
 * validateMigration compares each table as it exists on disk with its expected columns and fails
 * the open on any mismatch. clearAllTables empties every table in one transaction, then
 * checkpoints the log and compacts the file.
 */
package com.welrinix.cards.data.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public final class Database_Impl extends Database {
  /**
   * Each DAO field is volatile, so the unsynchronized first read in its getter sees a fully built
   * instance published by another thread.
   */
  private volatile DAO_API_Card _dAOAPICard;

  private volatile DAO_API_Connection _dAOAPIConnection;

  private volatile DAO_API_Event _dAOAPIEvent;

  private volatile DAO_SyncedContact _dAOSyncedContact;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate supplies the schema operations RoomOpenHelper calls on create, open and
    // migration; the first string passed after it is the same identity hash written into
    // room_master_table below.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(26) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Nullability here has to match validateMigration; phones, for example, is NOT NULL here
        // and marked not-null there, and changing only one of them makes a migrated database fail
        // to open.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `API_Card` (`id` INTEGER NOT NULL, `firstName` TEXT, `lastName` TEXT, `middleName` TEXT, `salutation` TEXT, `nameSuffix` TEXT, `companyName` TEXT, `title` TEXT, `eMail` TEXT, `website` TEXT, `image` TEXT, `description` TEXT, `postalAddress` TEXT, `phones` TEXT NOT NULL, `socialAccounts` TEXT, `connectionToken` TEXT, `connectionUrl` TEXT, `exchangeUrl` TEXT, `isMyCard` INTEGER, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `API_Connection` (`id` INTEGER NOT NULL, `description` TEXT, `connectionType` INTEGER NOT NULL, `siteId` INTEGER, `introducedById` INTEGER, `dateCreated` INTEGER, `contact_id` INTEGER NOT NULL, `follow` INTEGER NOT NULL, `location` TEXT, `media` TEXT, `myAssociatedCardIds` TEXT, `myWasOnceOpened` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `API_Event` (`id` INTEGER NOT NULL, `title` TEXT, `description` TEXT, `logo` TEXT, `startDate` TEXT, `timeZone` INTEGER NOT NULL, `timeZoneCode` TEXT, `timeZoneOffset` TEXT, `brandCode` TEXT, `organizerId` INTEGER, `invitationCode` TEXT, `invitationToken` TEXT, `invitationUrl` TEXT, `address` TEXT, `hasSchedule` INTEGER, `eventDays` TEXT, `attendees` TEXT, `exhibitors` TEXT, `sponsors` TEXT, PRIMARY KEY(`id`))");
        // Holds nothing but ids, one row per id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Table_SubscribedEvents` (`id` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Keying on id_connection gives at most one synced entry per connection, which the DAO's
        // INSERT OR REPLACE relies on.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SyncedContact` (`id_connection` INTEGER NOT NULL, `id_phonebook` INTEGER NOT NULL, `hash_synchronized` TEXT NOT NULL, `hash_phonebook` TEXT NOT NULL, `sync` INTEGER NOT NULL, PRIMARY KEY(`id_connection`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The stored hash must stay identical to the first string passed to RoomOpenHelper, since
        // both describe the same schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"e1176981160922a48a5914a8207333ee\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the five entity tables; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `API_Card`");
        _db.execSQL("DROP TABLE IF EXISTS `API_Connection`");
        _db.execSQL("DROP TABLE IF EXISTS `API_Event`");
        _db.execSQL("DROP TABLE IF EXISTS `Table_SubscribedEvents`");
        _db.execSQL("DROP TABLE IF EXISTS `SyncedContact`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were registered, so the loop is guarded.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored before change tracking and the callbacks run, so code they
        // reach sees it as this database's connection.
        mDatabase = _db;
        // Sets up change tracking on this connection for the tables listed in
        // createInvalidationTracker.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Expected shape of API_Card: 19 columns, each with its SQL type, not-null flag and
        // primary-key position, which is 1 for id and 0 for every other column.
        final HashMap<String, TableInfo.Column> _columnsAPICard = new HashMap<String, TableInfo.Column>(19);
        _columnsAPICard.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsAPICard.put("firstName", new TableInfo.Column("firstName", "TEXT", false, 0));
        _columnsAPICard.put("lastName", new TableInfo.Column("lastName", "TEXT", false, 0));
        _columnsAPICard.put("middleName", new TableInfo.Column("middleName", "TEXT", false, 0));
        _columnsAPICard.put("salutation", new TableInfo.Column("salutation", "TEXT", false, 0));
        _columnsAPICard.put("nameSuffix", new TableInfo.Column("nameSuffix", "TEXT", false, 0));
        _columnsAPICard.put("companyName", new TableInfo.Column("companyName", "TEXT", false, 0));
        _columnsAPICard.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsAPICard.put("eMail", new TableInfo.Column("eMail", "TEXT", false, 0));
        _columnsAPICard.put("website", new TableInfo.Column("website", "TEXT", false, 0));
        _columnsAPICard.put("image", new TableInfo.Column("image", "TEXT", false, 0));
        _columnsAPICard.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsAPICard.put("postalAddress", new TableInfo.Column("postalAddress", "TEXT", false, 0));
        _columnsAPICard.put("phones", new TableInfo.Column("phones", "TEXT", true, 0));
        _columnsAPICard.put("socialAccounts", new TableInfo.Column("socialAccounts", "TEXT", false, 0));
        _columnsAPICard.put("connectionToken", new TableInfo.Column("connectionToken", "TEXT", false, 0));
        _columnsAPICard.put("connectionUrl", new TableInfo.Column("connectionUrl", "TEXT", false, 0));
        _columnsAPICard.put("exchangeUrl", new TableInfo.Column("exchangeUrl", "TEXT", false, 0));
        _columnsAPICard.put("isMyCard", new TableInfo.Column("isMyCard", "INTEGER", false, 0));
        // Both sets are empty: the table is expected to have no foreign keys and no indices.
        final HashSet<TableInfo.ForeignKey> _foreignKeysAPICard = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAPICard = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAPICard = new TableInfo("API_Card", _columnsAPICard, _foreignKeysAPICard, _indicesAPICard);
        // Reads the current structure of API_Card from the open database.
        final TableInfo _existingAPICard = TableInfo.read(_db, "API_Card");
        // Any difference in a column's name, type, nullability or key position aborts the open,
        // with both shapes in the message; a migration that adds phones as nullable TEXT, for
        // example, fails here.
        if (! _infoAPICard.equals(_existingAPICard)) {
          throw new IllegalStateException("Migration didn't properly handle API_Card(com.welrinix.cards.data.models.API_Card).\n"
                  + " Expected:\n" + _infoAPICard + "\n"
                  + " Found:\n" + _existingAPICard);
        }
        // Expected shape of API_Connection: 12 columns, of which id, connectionType, contact_id,
        // follow and myWasOnceOpened are not-null, and id alone is the key.
        final HashMap<String, TableInfo.Column> _columnsAPIConnection = new HashMap<String, TableInfo.Column>(12);
        _columnsAPIConnection.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsAPIConnection.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsAPIConnection.put("connectionType", new TableInfo.Column("connectionType", "INTEGER", true, 0));
        _columnsAPIConnection.put("siteId", new TableInfo.Column("siteId", "INTEGER", false, 0));
        _columnsAPIConnection.put("introducedById", new TableInfo.Column("introducedById", "INTEGER", false, 0));
        _columnsAPIConnection.put("dateCreated", new TableInfo.Column("dateCreated", "INTEGER", false, 0));
        _columnsAPIConnection.put("contact_id", new TableInfo.Column("contact_id", "INTEGER", true, 0));
        _columnsAPIConnection.put("follow", new TableInfo.Column("follow", "INTEGER", true, 0));
        _columnsAPIConnection.put("location", new TableInfo.Column("location", "TEXT", false, 0));
        _columnsAPIConnection.put("media", new TableInfo.Column("media", "TEXT", false, 0));
        _columnsAPIConnection.put("myAssociatedCardIds", new TableInfo.Column("myAssociatedCardIds", "TEXT", false, 0));
        _columnsAPIConnection.put("myWasOnceOpened", new TableInfo.Column("myWasOnceOpened", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAPIConnection = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAPIConnection = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAPIConnection = new TableInfo("API_Connection", _columnsAPIConnection, _foreignKeysAPIConnection, _indicesAPIConnection);
        final TableInfo _existingAPIConnection = TableInfo.read(_db, "API_Connection");
        if (! _infoAPIConnection.equals(_existingAPIConnection)) {
          throw new IllegalStateException("Migration didn't properly handle API_Connection(com.welrinix.cards.data.models.API_Connection).\n"
                  + " Expected:\n" + _infoAPIConnection + "\n"
                  + " Found:\n" + _existingAPIConnection);
        }
        // Expected shape of API_Event: 19 columns, where only id and timeZone are not-null.
        final HashMap<String, TableInfo.Column> _columnsAPIEvent = new HashMap<String, TableInfo.Column>(19);
        _columnsAPIEvent.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsAPIEvent.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsAPIEvent.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsAPIEvent.put("logo", new TableInfo.Column("logo", "TEXT", false, 0));
        _columnsAPIEvent.put("startDate", new TableInfo.Column("startDate", "TEXT", false, 0));
        _columnsAPIEvent.put("timeZone", new TableInfo.Column("timeZone", "INTEGER", true, 0));
        _columnsAPIEvent.put("timeZoneCode", new TableInfo.Column("timeZoneCode", "TEXT", false, 0));
        _columnsAPIEvent.put("timeZoneOffset", new TableInfo.Column("timeZoneOffset", "TEXT", false, 0));
        _columnsAPIEvent.put("brandCode", new TableInfo.Column("brandCode", "TEXT", false, 0));
        _columnsAPIEvent.put("organizerId", new TableInfo.Column("organizerId", "INTEGER", false, 0));
        _columnsAPIEvent.put("invitationCode", new TableInfo.Column("invitationCode", "TEXT", false, 0));
        _columnsAPIEvent.put("invitationToken", new TableInfo.Column("invitationToken", "TEXT", false, 0));
        _columnsAPIEvent.put("invitationUrl", new TableInfo.Column("invitationUrl", "TEXT", false, 0));
        _columnsAPIEvent.put("address", new TableInfo.Column("address", "TEXT", false, 0));
        _columnsAPIEvent.put("hasSchedule", new TableInfo.Column("hasSchedule", "INTEGER", false, 0));
        _columnsAPIEvent.put("eventDays", new TableInfo.Column("eventDays", "TEXT", false, 0));
        _columnsAPIEvent.put("attendees", new TableInfo.Column("attendees", "TEXT", false, 0));
        _columnsAPIEvent.put("exhibitors", new TableInfo.Column("exhibitors", "TEXT", false, 0));
        _columnsAPIEvent.put("sponsors", new TableInfo.Column("sponsors", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAPIEvent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAPIEvent = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAPIEvent = new TableInfo("API_Event", _columnsAPIEvent, _foreignKeysAPIEvent, _indicesAPIEvent);
        final TableInfo _existingAPIEvent = TableInfo.read(_db, "API_Event");
        if (! _infoAPIEvent.equals(_existingAPIEvent)) {
          throw new IllegalStateException("Migration didn't properly handle API_Event(com.welrinix.cards.data.models.API_Event).\n"
                  + " Expected:\n" + _infoAPIEvent + "\n"
                  + " Found:\n" + _existingAPIEvent);
        }
        // Table_SubscribedEvents must consist of exactly one not-null INTEGER key column, id.
        final HashMap<String, TableInfo.Column> _columnsTableSubscribedEvents = new HashMap<String, TableInfo.Column>(1);
        _columnsTableSubscribedEvents.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTableSubscribedEvents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTableSubscribedEvents = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTableSubscribedEvents = new TableInfo("Table_SubscribedEvents", _columnsTableSubscribedEvents, _foreignKeysTableSubscribedEvents, _indicesTableSubscribedEvents);
        final TableInfo _existingTableSubscribedEvents = TableInfo.read(_db, "Table_SubscribedEvents");
        if (! _infoTableSubscribedEvents.equals(_existingTableSubscribedEvents)) {
          throw new IllegalStateException("Migration didn't properly handle Table_SubscribedEvents(com.welrinix.cards.data.models.Table_SubscribedEvents).\n"
                  + " Expected:\n" + _infoTableSubscribedEvents + "\n"
                  + " Found:\n" + _existingTableSubscribedEvents);
        }
        // Every SyncedContact column is not-null, the two hash columns included, and id_connection
        // is the only key column.
        final HashMap<String, TableInfo.Column> _columnsSyncedContact = new HashMap<String, TableInfo.Column>(5);
        _columnsSyncedContact.put("id_connection", new TableInfo.Column("id_connection", "INTEGER", true, 1));
        _columnsSyncedContact.put("id_phonebook", new TableInfo.Column("id_phonebook", "INTEGER", true, 0));
        _columnsSyncedContact.put("hash_synchronized", new TableInfo.Column("hash_synchronized", "TEXT", true, 0));
        _columnsSyncedContact.put("hash_phonebook", new TableInfo.Column("hash_phonebook", "TEXT", true, 0));
        _columnsSyncedContact.put("sync", new TableInfo.Column("sync", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSyncedContact = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSyncedContact = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSyncedContact = new TableInfo("SyncedContact", _columnsSyncedContact, _foreignKeysSyncedContact, _indicesSyncedContact);
        final TableInfo _existingSyncedContact = TableInfo.read(_db, "SyncedContact");
        if (! _infoSyncedContact.equals(_existingSyncedContact)) {
          throw new IllegalStateException("Migration didn't properly handle SyncedContact(com.welrinix.cards.data.models.SyncedContact).\n"
                  + " Expected:\n" + _infoSyncedContact + "\n"
                  + " Found:\n" + _existingSyncedContact);
        }
      }
    }, "e1176981160922a48a5914a8207333ee", "38eb6290317f9579cded1e13aa5ac45d");
    // Names the database file from the Room configuration and attaches the callback above; the
    // concrete helper then comes from the configured factory.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Writes to these five tables notify change observers, so a table left out of this list would
    // never trigger invalidation.
    return new InvalidationTracker(this, "API_Card","API_Connection","API_Event","Table_SubscribedEvents","SyncedContact");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, because the deletes, checkpoint and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All five deletes share one transaction, so an exception in any of them leaves every table
      // as it was.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `API_Card`");
      _db.execSQL("DELETE FROM `API_Connection`");
      _db.execSQL("DELETE FROM `API_Event`");
      _db.execSQL("DELETE FROM `Table_SubscribedEvents`");
      _db.execSQL("DELETE FROM `SyncedContact`");
      super.setTransactionSuccessful();
    } finally {
      // Ending the transaction, the checkpoint and VACUUM all run in finally, so they happen even
      // when a delete has failed.
      super.endTransaction();
      // Flushes the write-ahead log into the main database file before compacting; the returned
      // cursor is closed at once because only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction on
      // this connection is still open, as when clearAllTables is itself called inside one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Double-checked lazy creation: the volatile read skips locking once the DAO exists, and the
   * second null check inside the lock stops two threads from each building one; the other three
   * getters work the same way.
   */
  @Override
  public DAO_API_Card cardsDAO() {
    if (_dAOAPICard != null) {
      return _dAOAPICard;
    } else {
      synchronized(this) {
        if(_dAOAPICard == null) {
          _dAOAPICard = new DAO_API_Card_Impl(this);
        }
        return _dAOAPICard;
      }
    }
  }

  @Override
  public DAO_API_Connection connectionsDAO() {
    if (_dAOAPIConnection != null) {
      return _dAOAPIConnection;
    } else {
      synchronized(this) {
        if(_dAOAPIConnection == null) {
          _dAOAPIConnection = new DAO_API_Connection_Impl(this);
        }
        return _dAOAPIConnection;
      }
    }
  }

  @Override
  public DAO_API_Event eventsDAO() {
    if (_dAOAPIEvent != null) {
      return _dAOAPIEvent;
    } else {
      synchronized(this) {
        if(_dAOAPIEvent == null) {
          _dAOAPIEvent = new DAO_API_Event_Impl(this);
        }
        return _dAOAPIEvent;
      }
    }
  }

  /**
   * Returns one shared DAO_SyncedContact_Impl per database, so its upsert adapter and delete
   * statement are reused by every caller.
   */
  @Override
  public DAO_SyncedContact syncDAO() {
    if (_dAOSyncedContact != null) {
      return _dAOSyncedContact;
    } else {
      synchronized(this) {
        if(_dAOSyncedContact == null) {
          _dAOSyncedContact = new DAO_SyncedContact_Impl(this);
        }
        return _dAOSyncedContact;
      }
    }
  }
}
