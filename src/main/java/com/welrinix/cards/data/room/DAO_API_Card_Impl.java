/*
 * Room data-access implementation that stores API_Card rows in the `API_Card` table and reads them
 * back as API_Card objects. Writes go through adapters and a shared statement built once in the
 * constructor. Each write is wrapped in its own database transaction. Reads return RxJava Maybe
 * values whose Callables run the SQL only when subscribed, walk the Cursor by column name and
 * rebuild each card. The three converter fields turn the nested postal address, phone and
 * social-account values into strings on the way in and back on the way out.
 */
package com.welrinix.cards.data.room;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.welrinix.cards.data.models.API_Card;
import com.welrinix.cards.data.models.API_Phone;
import com.welrinix.cards.data.models.API_PostalAddress;
import com.welrinix.cards.data.models.API_SocialAccount;

import io.reactivex.Maybe;

import java.util.concurrent.Callable;

public final class DAO_API_Card_Impl implements DAO_API_Card {
  /**
   * Single database handle shared by every adapter, statement and query, so all of them run
   * against the same connection pool and transaction state.
   */
  private final RoomDatabase db;

  /**
   * Writes whole cards with INSERT OR REPLACE. A row that clashes with an existing one on a unique
   * key is replaced rather than rejected, so re-inserting a card with a known id overwrites it.
   */
  private final EntityInsertionAdapter __insertionAdapterOfAPI_Card;

  /**
   * Converter instances are shared by the insert binding and all four read paths. Whatever string
   * toString produces must be accepted by fromString, or a stored card will not come back equal to
   * what was written.
   */
  private final API_PostalAddress.Converter postalAddressConverter = new API_PostalAddress.Converter();

  private final API_Phone.Converter phonesConverter = new API_Phone.Converter();

  private final API_SocialAccount.Converter socialAccountsConverter = new API_SocialAccount.Converter();

  /**
   * Deletes by id alone; the adapter reads no other field of the card passed in.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfAPI_Card;

  /**
   * Pooled prepared statement for deleteAllMy; it must be acquired before use and released
   * afterwards so the next caller can reuse the compiled SQL.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllMy;

  public DAO_API_Card_Impl(RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfAPI_Card = new EntityInsertionAdapter<API_Card>(__db) {
      @Override
      public String createQuery() {
        // Nineteen columns and nineteen placeholders. The 1-based bind positions in bind() follow
        // this column order exactly, so adding, removing or reordering a column means shifting
        // every later index below.
        return "INSERT OR REPLACE INTO `API_Card`(`id`,`firstName`,`lastName`,`middleName`,`salutation`,`nameSuffix`,`companyName`,`title`,`eMail`,`website`,`image`,`description`,`postalAddress`,`phones`,`socialAccounts`,`connectionToken`,`connectionUrl`,`exchangeUrl`,`isMyCard`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, API_Card value) {
        // The id comes from a primitive getter, so it is always bound and never NULL; an int
        // widens to the long that bindLong takes.
        stmt.bindLong(1, value.getId());
        // Each nullable text field is sent to bindNull rather than bindString when absent, so a
        // missing value is stored as SQL NULL and read back as null by Cursor.getString.
        if (value.getFirstName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFirstName());
        }
        if (value.getLastName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getLastName());
        }
        if (value.getMiddleName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMiddleName());
        }
        if (value.getSalutation() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSalutation());
        }
        if (value.getNameSuffix() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getNameSuffix());
        }
        if (value.getCompanyName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getCompanyName());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getTitle());
        }
        if (value.getEMail() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getEMail());
        }
        if (value.getWebsite() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getWebsite());
        }
        if (value.getImage() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getImage());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getDescription());
        }
        final String _tmp;
        // The nested postal address is stored as a single text column. Any null the converter
        // returns is stored as NULL, the same as an absent plain string.
        _tmp = postalAddressConverter.toString(value.getPostalAddress());
        if (_tmp == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp);
        }
        final String _tmp_1;
        // The phone array is flattened into one string for column 14 by the same converter that
        // parses it back on read.
        _tmp_1 = phonesConverter.toString(value.getPhones());
        if (_tmp_1 == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, _tmp_1);
        }
        final String _tmp_2;
        // Social accounts follow the same store-as-text rule in column 15.
        _tmp_2 = socialAccountsConverter.toString(value.getSocialAccounts());
        if (_tmp_2 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _tmp_2);
        }
        if (value.getConnectionToken() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getConnectionToken());
        }
        if (value.getConnectionUrl() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getConnectionUrl());
        }
        if (value.getExchangeUrl() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getExchangeUrl());
        }
        final Integer _tmp_3;
        // isMyCard is a Boolean with three states, mapped to 1, 0 or NULL. For example TRUE binds
        // 1, FALSE binds 0, and a null flag binds NULL. A NULL flag leaves the card out of both
        // filtered queries below.
        if (value.isMyCard() == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = value.isMyCard() ? 1 : 0;
        }
        if (_tmp_3 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindLong(19, _tmp_3);
        }
      }
    };
    // Deletion matches only on `id`. A card whose id is not in the table deletes nothing and
    // raises no error.
    this.__deletionAdapterOfAPI_Card = new EntityDeletionOrUpdateAdapter<API_Card>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `API_Card` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, API_Card value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // SQLite treats any non-zero value as true in WHERE. Rows holding 1 are deleted; rows holding
    // 0 or NULL are kept.
    this.__preparedStmtOfDeleteAllMy = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM API_Card WHERE isMyCard";
        return _query;
      }
    };
  }

  /**
   * The whole array is inserted inside one transaction. If the second of three cards throws,
   * setTransactionSuccessful is never reached, endTransaction rolls back, and none of the three is
   * stored.
   */
  @Override
  public void insert(API_Card[] cards) {
    db.beginTransaction();
    try {
      // The adapter reuses one compiled statement for every element, rebinding it through bind()
      // for each card.
      __insertionAdapterOfAPI_Card.insert(cards);
      db.setTransactionSuccessful();
    } finally {
      // endTransaction in finally commits only if setTransactionSuccessful ran, and rolls back
      // otherwise, even when an exception is propagating.
      db.endTransaction();
    }
  }

  /**
   * Single-card form of insert with the same replace-on-conflict rule and the same
   * commit-or-rollback handling.
   */
  @Override
  public void insertOne(API_Card card) {
    db.beginTransaction();
    try {
      __insertionAdapterOfAPI_Card.insert(card);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void delete(API_Card card) {
    db.beginTransaction();
    try {
      // handle() binds the card's id into the DELETE and executes it inside the surrounding
      // transaction.
      __deletionAdapterOfAPI_Card.handle(card);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void deleteAllMy() {
    // The statement is acquired before the transaction begins, so it exists even if
    // beginTransaction fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllMy.acquire();
    db.beginTransaction();
    try {
      // Returns the number of deleted rows, which is ignored here; zero matching rows is not an
      // error.
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      // Released after endTransaction and inside finally, so the pooled statement goes back to the
      // pool whether the delete succeeded or threw.
      __preparedStmtOfDeleteAllMy.release(_stmt);
    }
  }

  /**
   * Returns only cards whose flag is 0. In SQL, NOT NULL is NULL, so cards with a NULL flag appear
   * in neither this query nor getAllMy; only getAll returns them.
   */
  @Override
  public Maybe<API_Card[]> getAllOthers() {
    final String _sql = "SELECT * FROM API_Card WHERE NOT isMyCard";
    // The query object is taken from Room's pool now, with zero bind arguments, but nothing runs
    // until the returned Maybe is subscribed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Maybe.fromCallable runs call() on the subscribing thread at each subscription. This Callable
    // always returns an array, empty when no rows match, so the Maybe succeeds rather than
    // completing empty.
    return Maybe.fromCallable(new Callable<API_Card[]>() {
      @Override
      public API_Card[] call() throws Exception {
        // db.query runs the SELECT and returns a Cursor positioned before the first row; it must
        // be closed, which the finally below guarantees.
        final Cursor _cursor = db.query(_statement);
        try {
          // Columns are found by name because SELECT * returns them in table order.
          // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing, failing
          // the Maybe instead of silently reading the wrong field.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfFirstName = _cursor.getColumnIndexOrThrow("firstName");
          final int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("lastName");
          final int _cursorIndexOfMiddleName = _cursor.getColumnIndexOrThrow("middleName");
          final int _cursorIndexOfSalutation = _cursor.getColumnIndexOrThrow("salutation");
          final int _cursorIndexOfNameSuffix = _cursor.getColumnIndexOrThrow("nameSuffix");
          final int _cursorIndexOfCompanyName = _cursor.getColumnIndexOrThrow("companyName");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfEMail = _cursor.getColumnIndexOrThrow("eMail");
          final int _cursorIndexOfWebsite = _cursor.getColumnIndexOrThrow("website");
          final int _cursorIndexOfImage = _cursor.getColumnIndexOrThrow("image");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          final int _cursorIndexOfPostalAddress = _cursor.getColumnIndexOrThrow("postalAddress");
          final int _cursorIndexOfPhones = _cursor.getColumnIndexOrThrow("phones");
          final int _cursorIndexOfSocialAccounts = _cursor.getColumnIndexOrThrow("socialAccounts");
          final int _cursorIndexOfConnectionToken = _cursor.getColumnIndexOrThrow("connectionToken");
          final int _cursorIndexOfConnectionUrl = _cursor.getColumnIndexOrThrow("connectionUrl");
          final int _cursorIndexOfExchangeUrl = _cursor.getColumnIndexOrThrow("exchangeUrl");
          final int _cursorIndexOfIsMyCard = _cursor.getColumnIndexOrThrow("isMyCard");
          // The array is sized from the row count before iterating, so _index fills slots 0 to
          // count-1 with no resizing.
          final API_Card[] _result = new API_Card[_cursor.getCount()];
          int _index = 0;
          // moveToNext advances from before-first, so the loop visits every row once and does not
          // run at all on an empty result.
          while(_cursor.moveToNext()) {
            final API_Card _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpFirstName;
            _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
            final String _tmpLastName;
            _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
            final String _tmpMiddleName;
            _tmpMiddleName = _cursor.getString(_cursorIndexOfMiddleName);
            final String _tmpSalutation;
            _tmpSalutation = _cursor.getString(_cursorIndexOfSalutation);
            final String _tmpNameSuffix;
            _tmpNameSuffix = _cursor.getString(_cursorIndexOfNameSuffix);
            final String _tmpCompanyName;
            _tmpCompanyName = _cursor.getString(_cursorIndexOfCompanyName);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpEMail;
            _tmpEMail = _cursor.getString(_cursorIndexOfEMail);
            final String _tmpWebsite;
            _tmpWebsite = _cursor.getString(_cursorIndexOfWebsite);
            final String _tmpImage;
            _tmpImage = _cursor.getString(_cursorIndexOfImage);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final API_PostalAddress _tmpPostalAddress;
            final String _tmp;
            // The stored text is handed to the converter as read, NULL arriving as a Java null,
            // and the converter rebuilds the nested address.
            _tmp = _cursor.getString(_cursorIndexOfPostalAddress);
            _tmpPostalAddress = postalAddressConverter.fromString(_tmp);
            final API_Phone[] _tmpPhones;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfPhones);
            _tmpPhones = phonesConverter.fromString(_tmp_1);
            final API_SocialAccount[] _tmpSocialAccounts;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfSocialAccounts);
            _tmpSocialAccounts = socialAccountsConverter.fromString(_tmp_2);
            final String _tmpConnectionToken;
            _tmpConnectionToken = _cursor.getString(_cursorIndexOfConnectionToken);
            final String _tmpConnectionUrl;
            _tmpConnectionUrl = _cursor.getString(_cursorIndexOfConnectionUrl);
            final String _tmpExchangeUrl;
            _tmpExchangeUrl = _cursor.getString(_cursorIndexOfExchangeUrl);
            final Boolean _tmpIsMyCard;
            final Integer _tmp_3;
            // isNull is checked first so a stored NULL stays null instead of being read through
            // getInt as a number.
            if (_cursor.isNull(_cursorIndexOfIsMyCard)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getInt(_cursorIndexOfIsMyCard);
            }
            // Any non-zero integer becomes true: 1 and 7 give true, 0 gives false, and NULL stays
            // null. This matches SQLite's truth rule used by the WHERE clauses.
            _tmpIsMyCard = _tmp_3 == null ? null : _tmp_3 != 0;
            // The constructor arguments must stay in the same order as the API_Card constructor's
            // parameters; each argument is a separately named local so a swap is visible.
            _item = new API_Card(_tmpId,_tmpFirstName,_tmpLastName,_tmpMiddleName,_tmpSalutation,_tmpNameSuffix,_tmpCompanyName,_tmpTitle,_tmpEMail,_tmpWebsite,_tmpImage,_tmpDescription,_tmpPostalAddress,_tmpPhones,_tmpSocialAccounts,_tmpConnectionToken,_tmpConnectionUrl,_tmpExchangeUrl,_tmpIsMyCard);
            _result[_index] = _item;
            _index ++;
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor's window even when a converter or column lookup
          // throws partway through.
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
  public Maybe<API_Card[]> getAllMy() {
    // A bare column in WHERE is a truth test, so 1 matches while 0 and NULL do not.
    final String _sql = "SELECT * FROM API_Card WHERE isMyCard";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Maybe.fromCallable(new Callable<API_Card[]>() {
      @Override
      public API_Card[] call() throws Exception {
        // Each subscription re-runs the query, so later subscribers see rows inserted or deleted
        // since the Maybe was created.
        final Cursor _cursor = db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfFirstName = _cursor.getColumnIndexOrThrow("firstName");
          final int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("lastName");
          final int _cursorIndexOfMiddleName = _cursor.getColumnIndexOrThrow("middleName");
          final int _cursorIndexOfSalutation = _cursor.getColumnIndexOrThrow("salutation");
          final int _cursorIndexOfNameSuffix = _cursor.getColumnIndexOrThrow("nameSuffix");
          final int _cursorIndexOfCompanyName = _cursor.getColumnIndexOrThrow("companyName");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfEMail = _cursor.getColumnIndexOrThrow("eMail");
          final int _cursorIndexOfWebsite = _cursor.getColumnIndexOrThrow("website");
          final int _cursorIndexOfImage = _cursor.getColumnIndexOrThrow("image");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          final int _cursorIndexOfPostalAddress = _cursor.getColumnIndexOrThrow("postalAddress");
          final int _cursorIndexOfPhones = _cursor.getColumnIndexOrThrow("phones");
          final int _cursorIndexOfSocialAccounts = _cursor.getColumnIndexOrThrow("socialAccounts");
          final int _cursorIndexOfConnectionToken = _cursor.getColumnIndexOrThrow("connectionToken");
          final int _cursorIndexOfConnectionUrl = _cursor.getColumnIndexOrThrow("connectionUrl");
          final int _cursorIndexOfExchangeUrl = _cursor.getColumnIndexOrThrow("exchangeUrl");
          final int _cursorIndexOfIsMyCard = _cursor.getColumnIndexOrThrow("isMyCard");
          // An empty table or no matching rows gives a zero-length array, not null, so the Maybe
          // still emits success.
          final API_Card[] _result = new API_Card[_cursor.getCount()];
          int _index = 0;
          while(_cursor.moveToNext()) {
            final API_Card _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpFirstName;
            _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
            final String _tmpLastName;
            _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
            final String _tmpMiddleName;
            _tmpMiddleName = _cursor.getString(_cursorIndexOfMiddleName);
            final String _tmpSalutation;
            _tmpSalutation = _cursor.getString(_cursorIndexOfSalutation);
            final String _tmpNameSuffix;
            _tmpNameSuffix = _cursor.getString(_cursorIndexOfNameSuffix);
            final String _tmpCompanyName;
            _tmpCompanyName = _cursor.getString(_cursorIndexOfCompanyName);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpEMail;
            _tmpEMail = _cursor.getString(_cursorIndexOfEMail);
            final String _tmpWebsite;
            _tmpWebsite = _cursor.getString(_cursorIndexOfWebsite);
            final String _tmpImage;
            _tmpImage = _cursor.getString(_cursorIndexOfImage);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final API_PostalAddress _tmpPostalAddress;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfPostalAddress);
            _tmpPostalAddress = postalAddressConverter.fromString(_tmp);
            final API_Phone[] _tmpPhones;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfPhones);
            _tmpPhones = phonesConverter.fromString(_tmp_1);
            final API_SocialAccount[] _tmpSocialAccounts;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfSocialAccounts);
            _tmpSocialAccounts = socialAccountsConverter.fromString(_tmp_2);
            final String _tmpConnectionToken;
            _tmpConnectionToken = _cursor.getString(_cursorIndexOfConnectionToken);
            final String _tmpConnectionUrl;
            _tmpConnectionUrl = _cursor.getString(_cursorIndexOfConnectionUrl);
            final String _tmpExchangeUrl;
            _tmpExchangeUrl = _cursor.getString(_cursorIndexOfExchangeUrl);
            final Boolean _tmpIsMyCard;
            final Integer _tmp_3;
            if (_cursor.isNull(_cursorIndexOfIsMyCard)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getInt(_cursorIndexOfIsMyCard);
            }
            // Cards returned here have a stored flag of 1 or another non-zero value, so this
            // always yields TRUE; the null branch is kept for the shared mapping.
            _tmpIsMyCard = _tmp_3 == null ? null : _tmp_3 != 0;
            _item = new API_Card(_tmpId,_tmpFirstName,_tmpLastName,_tmpMiddleName,_tmpSalutation,_tmpNameSuffix,_tmpCompanyName,_tmpTitle,_tmpEMail,_tmpWebsite,_tmpImage,_tmpDescription,_tmpPostalAddress,_tmpPhones,_tmpSocialAccounts,_tmpConnectionToken,_tmpConnectionUrl,_tmpExchangeUrl,_tmpIsMyCard);
            _result[_index] = _item;
            _index ++;
          }
          return _result;
        } finally {
          // The cursor is closed once the array is built. The returned cards hold copied values,
          // not references into the cursor.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Same deferred release as in getAllOthers; the statement has no bind arguments, so reuse
        // across subscriptions is harmless.
        _statement.release();
      }
    });
  }

  @Override
  public Maybe<API_Card[]> getAll() {
    // No ORDER BY, so the array order is whatever SQLite returns and callers should not depend on
    // it.
    final String _sql = "SELECT * FROM API_Card";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Maybe.fromCallable(new Callable<API_Card[]>() {
      @Override
      public API_Card[] call() throws Exception {
        final Cursor _cursor = db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfFirstName = _cursor.getColumnIndexOrThrow("firstName");
          final int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("lastName");
          final int _cursorIndexOfMiddleName = _cursor.getColumnIndexOrThrow("middleName");
          final int _cursorIndexOfSalutation = _cursor.getColumnIndexOrThrow("salutation");
          final int _cursorIndexOfNameSuffix = _cursor.getColumnIndexOrThrow("nameSuffix");
          final int _cursorIndexOfCompanyName = _cursor.getColumnIndexOrThrow("companyName");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfEMail = _cursor.getColumnIndexOrThrow("eMail");
          final int _cursorIndexOfWebsite = _cursor.getColumnIndexOrThrow("website");
          final int _cursorIndexOfImage = _cursor.getColumnIndexOrThrow("image");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          final int _cursorIndexOfPostalAddress = _cursor.getColumnIndexOrThrow("postalAddress");
          final int _cursorIndexOfPhones = _cursor.getColumnIndexOrThrow("phones");
          final int _cursorIndexOfSocialAccounts = _cursor.getColumnIndexOrThrow("socialAccounts");
          final int _cursorIndexOfConnectionToken = _cursor.getColumnIndexOrThrow("connectionToken");
          final int _cursorIndexOfConnectionUrl = _cursor.getColumnIndexOrThrow("connectionUrl");
          final int _cursorIndexOfExchangeUrl = _cursor.getColumnIndexOrThrow("exchangeUrl");
          final int _cursorIndexOfIsMyCard = _cursor.getColumnIndexOrThrow("isMyCard");
          // getCount may require the cursor to scan the full result first, so for a large table
          // this sizing step costs about as much as the loop.
          final API_Card[] _result = new API_Card[_cursor.getCount()];
          int _index = 0;
          while(_cursor.moveToNext()) {
            final API_Card _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpFirstName;
            _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
            final String _tmpLastName;
            _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
            final String _tmpMiddleName;
            _tmpMiddleName = _cursor.getString(_cursorIndexOfMiddleName);
            final String _tmpSalutation;
            _tmpSalutation = _cursor.getString(_cursorIndexOfSalutation);
            final String _tmpNameSuffix;
            _tmpNameSuffix = _cursor.getString(_cursorIndexOfNameSuffix);
            final String _tmpCompanyName;
            _tmpCompanyName = _cursor.getString(_cursorIndexOfCompanyName);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpEMail;
            _tmpEMail = _cursor.getString(_cursorIndexOfEMail);
            final String _tmpWebsite;
            _tmpWebsite = _cursor.getString(_cursorIndexOfWebsite);
            final String _tmpImage;
            _tmpImage = _cursor.getString(_cursorIndexOfImage);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final API_PostalAddress _tmpPostalAddress;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfPostalAddress);
            _tmpPostalAddress = postalAddressConverter.fromString(_tmp);
            final API_Phone[] _tmpPhones;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfPhones);
            _tmpPhones = phonesConverter.fromString(_tmp_1);
            final API_SocialAccount[] _tmpSocialAccounts;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfSocialAccounts);
            _tmpSocialAccounts = socialAccountsConverter.fromString(_tmp_2);
            final String _tmpConnectionToken;
            _tmpConnectionToken = _cursor.getString(_cursorIndexOfConnectionToken);
            final String _tmpConnectionUrl;
            _tmpConnectionUrl = _cursor.getString(_cursorIndexOfConnectionUrl);
            final String _tmpExchangeUrl;
            _tmpExchangeUrl = _cursor.getString(_cursorIndexOfExchangeUrl);
            final Boolean _tmpIsMyCard;
            final Integer _tmp_3;
            if (_cursor.isNull(_cursorIndexOfIsMyCard)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getInt(_cursorIndexOfIsMyCard);
            }
            // Here all three flag states can appear, so callers of getAll must handle a null
            // isMyCard as well as true and false.
            _tmpIsMyCard = _tmp_3 == null ? null : _tmp_3 != 0;
            _item = new API_Card(_tmpId,_tmpFirstName,_tmpLastName,_tmpMiddleName,_tmpSalutation,_tmpNameSuffix,_tmpCompanyName,_tmpTitle,_tmpEMail,_tmpWebsite,_tmpImage,_tmpDescription,_tmpPostalAddress,_tmpPhones,_tmpSocialAccounts,_tmpConnectionToken,_tmpConnectionUrl,_tmpExchangeUrl,_tmpIsMyCard);
            _result[_index] = _item;
            _index ++;
          }
          return _result;
        } finally {
          // Closed in finally, as in the other reads, so a failed subscription does not leak the
          // cursor.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Released when the Callable is collected, as in the other two array queries.
        _statement.release();
      }
    });
  }

  @Override
  public Maybe<API_Card> get(int id) {
    final String _sql = "SELECT * FROM API_Card WHERE id = ?";
    // The pool is asked for a query with one bind slot to match the single placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound once, at the time get() is called. Every subscription to the returned Maybe
    // looks up that same id.
    _statement.bindLong(_argIndex, id);
    return Maybe.fromCallable(new Callable<API_Card>() {
      @Override
      public API_Card call() throws Exception {
        final Cursor _cursor = db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfFirstName = _cursor.getColumnIndexOrThrow("firstName");
          final int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("lastName");
          final int _cursorIndexOfMiddleName = _cursor.getColumnIndexOrThrow("middleName");
          final int _cursorIndexOfSalutation = _cursor.getColumnIndexOrThrow("salutation");
          final int _cursorIndexOfNameSuffix = _cursor.getColumnIndexOrThrow("nameSuffix");
          final int _cursorIndexOfCompanyName = _cursor.getColumnIndexOrThrow("companyName");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfEMail = _cursor.getColumnIndexOrThrow("eMail");
          final int _cursorIndexOfWebsite = _cursor.getColumnIndexOrThrow("website");
          final int _cursorIndexOfImage = _cursor.getColumnIndexOrThrow("image");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          final int _cursorIndexOfPostalAddress = _cursor.getColumnIndexOrThrow("postalAddress");
          final int _cursorIndexOfPhones = _cursor.getColumnIndexOrThrow("phones");
          final int _cursorIndexOfSocialAccounts = _cursor.getColumnIndexOrThrow("socialAccounts");
          final int _cursorIndexOfConnectionToken = _cursor.getColumnIndexOrThrow("connectionToken");
          final int _cursorIndexOfConnectionUrl = _cursor.getColumnIndexOrThrow("connectionUrl");
          final int _cursorIndexOfExchangeUrl = _cursor.getColumnIndexOrThrow("exchangeUrl");
          final int _cursorIndexOfIsMyCard = _cursor.getColumnIndexOrThrow("isMyCard");
          final API_Card _result;
          // Only the first row is read. If more than one row matched, the rest would be ignored;
          // with no match moveToFirst returns false.
          if(_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpFirstName;
            _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
            final String _tmpLastName;
            _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
            final String _tmpMiddleName;
            _tmpMiddleName = _cursor.getString(_cursorIndexOfMiddleName);
            final String _tmpSalutation;
            _tmpSalutation = _cursor.getString(_cursorIndexOfSalutation);
            final String _tmpNameSuffix;
            _tmpNameSuffix = _cursor.getString(_cursorIndexOfNameSuffix);
            final String _tmpCompanyName;
            _tmpCompanyName = _cursor.getString(_cursorIndexOfCompanyName);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpEMail;
            _tmpEMail = _cursor.getString(_cursorIndexOfEMail);
            final String _tmpWebsite;
            _tmpWebsite = _cursor.getString(_cursorIndexOfWebsite);
            final String _tmpImage;
            _tmpImage = _cursor.getString(_cursorIndexOfImage);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final API_PostalAddress _tmpPostalAddress;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfPostalAddress);
            _tmpPostalAddress = postalAddressConverter.fromString(_tmp);
            final API_Phone[] _tmpPhones;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfPhones);
            _tmpPhones = phonesConverter.fromString(_tmp_1);
            final API_SocialAccount[] _tmpSocialAccounts;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfSocialAccounts);
            _tmpSocialAccounts = socialAccountsConverter.fromString(_tmp_2);
            final String _tmpConnectionToken;
            _tmpConnectionToken = _cursor.getString(_cursorIndexOfConnectionToken);
            final String _tmpConnectionUrl;
            _tmpConnectionUrl = _cursor.getString(_cursorIndexOfConnectionUrl);
            final String _tmpExchangeUrl;
            _tmpExchangeUrl = _cursor.getString(_cursorIndexOfExchangeUrl);
            final Boolean _tmpIsMyCard;
            final Integer _tmp_3;
            if (_cursor.isNull(_cursorIndexOfIsMyCard)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getInt(_cursorIndexOfIsMyCard);
            }
            _tmpIsMyCard = _tmp_3 == null ? null : _tmp_3 != 0;
            // The same column-to-constructor mapping as the array queries, applied to the single
            // row.
            _result = new API_Card(_tmpId,_tmpFirstName,_tmpLastName,_tmpMiddleName,_tmpSalutation,_tmpNameSuffix,_tmpCompanyName,_tmpTitle,_tmpEMail,_tmpWebsite,_tmpImage,_tmpDescription,_tmpPostalAddress,_tmpPhones,_tmpSocialAccounts,_tmpConnectionToken,_tmpConnectionUrl,_tmpExchangeUrl,_tmpIsMyCard);
          } else {
            // Returning null from the Callable makes Maybe.fromCallable complete empty, so a
            // missing id reaches onComplete rather than onSuccess or onError.
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed whether a card was found, none was found, or reading a column
          // threw.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The bound query stays alive with its id until this Callable is collected, which lets a
        // re-subscription repeat the same lookup.
        _statement.release();
      }
    });
  }
}
