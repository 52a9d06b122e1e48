/*
 * Mirrors the app's connections into the device phone book under an app-specific account, and
 * keeps one sync record per connection holding the phone-book id and two hashes. Turning sync on
 * asks for contact permissions, creates the account and triggers a forced connection refresh.
 * Turning it off asks for confirmation first, then removes the account and all sync records. The
 * notify methods and updateContactsSyncStatus work on io threads, comparing syncHash values of the
 * connection, the phone contact and the stored record to decide whether to insert, rewrite or mark
 * a contact unsynced. All subscriptions share one CompositeDisposable, and dialogs use the
 * activity last passed to syncSettingChanged, held weakly.
 */
package com.welrinix.cards.sync

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountManagerCallback
import android.accounts.AccountManagerFuture
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProviderOperation
import android.provider.ContactsContract
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.welrinix.base.syncHash
import com.welrinix.base.toContact
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.models.SyncedContact
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.data.room.DB
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tomash.androidcontacts.contactgetter.main.contactsGetter.ContactsGetterBuilder
import com.tomash.androidcontacts.contactgetter.main.contactsSaver.ContactsSaverBuilder
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import org.jetbrains.anko.alert
import timber.log.Timber

object Sync {

    /**
     * Read from the application label on every access rather than cached.
     */
    val ACCOUNT_NAME: String
        get() = App.context.applicationInfo.nonLocalizedLabel.toString()
    val ACCOUNT_TYPE: String
        get() = App.context.packageName + ".ACCOUNT"

    /**
     * Every Rx subscription started here is added to this shared container.
     */
    private val obs: CompositeDisposable = CompositeDisposable()

    /**
     * Held weakly so a pending dialog or subscription does not keep the activity alive; only
     * syncSettingChanged sets it.
     */
    private var activityRef: WeakReference<Activity>? = null

    private val activity: Activity?
        get() = activityRef?.get()

    /**
     * Does nothing when the requested state already matches the stored one, e.g. stored enabled
     * and sync=true returns at once, so repeated switch events do not reopen dialogs or permission
     * requests.
     */
    fun syncSettingChanged(activity: Activity, fragment: Fragment, sync: Boolean) {
        Timber.d("call SYNC CHANGED to '$sync'")
        if (DataRepository.isSyncContactsEnabled) {
            if (sync) return // skip if sync is enabled and we call sync
        } else {
            if (!sync) return // skip if sync is disabled and we call turning it off
        }

        // Must be set before showAlertDialog, which builds its dialog from this reference.
        activityRef = WeakReference(activity)

        if (sync) {
            // Enabling goes ahead only after both contact permissions are granted.
            askPermissions(fragment) {
                syncWithPermissionsGranted()
            }
        } else {
            // removeSyncAccount clears the stored flag before the records are deleted.
            showAlertDialog {
                removeSyncAccount()
                removeAllSyncData()
            }
        }
    }

    private fun showAlertDialog(okAction: () -> Unit) {

        // Declining or cancelling the confirmation switches sync back on, so the UI switch returns
        // to enabled.
        val dismissAction: (() -> Unit) = {
            turnSync(true)
        }

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(App.context.getString(R.string.message_turn_off_sync_title))
        builder.setMessage(App.context.getString(R.string.message_turn_off_sync_text))

        builder.setPositiveButton(R.string.auto_ok
        ) { _, _ -> okAction() }
        builder.setNegativeButton(R.string.auto_cancel
        ) { _, _ -> dismissAction() }
        // Back press or an outside tap counts the same as pressing Cancel.
        builder.setOnCancelListener { dismissAction() }

        builder.show()
    }

    fun hasAccount(): Boolean {
        val account = Account(ACCOUNT_NAME, ACCOUNT_TYPE)
        val accountManager = AccountManager.get(App.context)
        // Checks for any account of this type, whatever its name.
        return accountManager.getAccountsByType(ACCOUNT_TYPE).isNotEmpty()
    }

    internal fun removeAllSyncData() {
        obs += Observable
            .just(Unit)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe {
                // Runs on an io thread, so the caller returns before the records are gone.
                DB.syncDAO().deleteAll()
            }
    }

    internal fun removeSyncAccount() {

        // The flag is cleared before the account is removed, so the notify methods stop acting at
        // once.
        turnSync(false)

        val account = Account(ACCOUNT_NAME, ACCOUNT_TYPE)

        val accountManager = AccountManager.get(App.context)

        // Removal is asynchronous and its result is ignored by the empty callback.
        accountManager
            .removeAccount(account,
                object : AccountManagerCallback<Boolean?> {
                    override fun run(future: AccountManagerFuture<Boolean?>?) {}
                },
                null
            )

    }

    internal fun turnSync(on: Boolean) {
        DataRepository.setSyncContacts(on)
        // Publishing on the subject lets observers of the switch state follow changes made here,
        // such as the reverts after a denied permission or a cancelled dialog.
        DataRepository.syncContactSwitchSubject.onNext(on)
    }

    private fun askPermissions(fragment: Fragment, actionGranted: () -> Unit) {

        val actionNotPermitted = {
            Toast.makeText(App.context, "This action requires user permissions", Toast.LENGTH_SHORT).show()

            turnSync(false)
        }
        // The RxPermissions request emits true only when both READ_CONTACTS and WRITE_CONTACTS are
        // granted; any denial resets the setting to off.
        obs += RxPermissions(fragment)
            .request(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
            .subscribe { granted: Boolean ->
                if (granted) {
                    actionGranted()
                } else {
                    actionNotPermitted()
                }
            }
    }

    private fun createAccountIfNotExists() {
        val account = Account(ACCOUNT_NAME, ACCOUNT_TYPE)

        val accountManager = AccountManager.get(App.context)

        val accounts = accountManager.getAccountsByType(ACCOUNT_TYPE)
        if (accounts.isEmpty()) {
            Timber.d("creating new account of type $ACCOUNT_TYPE...")
            // The result is only logged; a failed add does not stop the copy that follows.
            val result = accountManager.addAccountExplicitly(account, "password", null)
            Timber.d("... result is: $result")
        } else {
            Timber.d("Already has an account of type $ACCOUNT_TYPE")
        }
    }

    internal fun syncWithPermissionsGranted() {

        // The account is created before the connection refresh starts.
        createAccountIfNotExists()

        // read connections and copy to contacts
        copyAllContactsToPhoneBook()

        // The flag is set after the refresh call; the notify methods and updateContactsSyncStatus
        // return early while it is false.
        DataRepository.setSyncContacts(true)
    }

    private fun copyAllContactsToPhoneBook() {
        // force a refresh of the connections; the callback itself does nothing
        DataRepository.getConnections({ }, true)
    }

    /**
     * Removes only the phone-book entry; the sync record for the connection is left in the
     * database.
     */
    fun notifyConnectionDeleted(connectionId: Int) {

        if (!DataRepository.isSyncContactsEnabled)
            return

        obs += Observable
            .just(connectionId)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .doOnNext {

                // find connection by id and delete, with contact
                val contact = DB.syncDAO().getByConnectionId(it).blockingGet()

                // delete contact from phone
                contact?.let { deleteContact(it.id_phonebook) }

            }
            .subscribe()
    }

    /**
     * Three cases: no record inserts the contact and stores both hashes equal to the current one;
     * a record with sync on and a stale hash is rewritten; a record with sync off is left
     * untouched.
     */
    fun notifyConnectionUpdatedOrCreated(connection: API_Connection) {
        if (!DataRepository.isSyncContactsEnabled)
            return

        // get from DB, if not present, save to phonebook, otherwise update into phonebook
        obs += Observable
            .just(connection)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .doOnNext {

                // find connection by and update contact
                val contact = DB.syncDAO().getByConnectionId(it.id).blockingGet()

                val hash = it.syncHash()
                if (contact == null) {

                    // save all in phonebook and store in db
                    val phoneBookId = saveToPhonebook(it)

                    // Arguments are connection id, phone-book id, hash_synchronized,
                    // hash_phonebook and sync on.
                    val synced = SyncedContact(
                        it.id,
                        phoneBookId,
                        hash,
                        hash
                    , true)

                    saveSyncInfo(synced)

                } else if (contact.sync) {

                    // E.g. stored hash A and current hash B: the entry is rewritten and both
                    // stored hashes become B; with equal hashes nothing happens.
                    if (contact.hash_synchronized.differsFrom(hash)) { // contact not in sync, update local

                        // Rewriting deletes and re-saves the contact, so the phone-book id changes
                        // and must be stored.
                        val phoneBookId = updateInPhonebook(contact.id_phonebook, it)
                        contact.hash_synchronized = hash
                        contact.hash_phonebook = hash
                        contact.id_phonebook = phoneBookId

                        saveSyncInfo(contact)
                    }
                }




            }
            .subscribe()
    }

    /**
     * Reconciles the phone book, the sync table and the given connections in one io-thread pass.
     */
    fun updateContactsSyncStatus(connections: Array<API_Connection>) {

        if (!DataRepository.isSyncContactsEnabled)
            return

        obs += Observable.just(Unit)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .doOnNext {

                // check all contacts saved in phone, update their sync state
                // scan all contacts in the ContactsContract phone book
                val contacts = try {
                    // Only phone contacts created under this app's account type are considered;
                    // any read failure silently skips the whole pass.
                    ContactsGetterBuilder(App.context)
                        .allFields()
                        .buildList()
                        .filter { it.accountType != null }
                        .filter { it.accountType == ACCOUNT_TYPE }
                } catch (e: Exception) {
                    return@doOnNext
                }

                // compare with all saved in database
                // first mark missing contacts as not synched

                val syncedContacts = DB.syncDAO().getAll().blockingGet()

                // update contact synched state in DB
                val idsInPhone = contacts.map { it.contactId }

                // filter synced contacts - only those to process
                val synced = syncedContacts.filter { it.sync }

                // Only sync-enabled records are checked; records already marked unsynced are never
                // revisited here.
                synced.forEach { contact ->

                    // if synched contact is not any more in the phone book, mark it as not synched
                    if (!idsInPhone.contains(contact.id_phonebook)) {
                        contact.sync = false
                        saveSyncInfo(contact)
                        return@forEach
                    }

                    // contact found in the list and is synched
                    val phoneContact = contacts.firstOrNull { it.contactId == contact.id_phonebook }
                    val connection = connections.firstOrNull { it.id == contact.id_connection }
                    // Records whose connection is not in the given array are left unchanged.
                    if (phoneContact == null || connection == null) {
                        return@forEach
                    }

                    // compare phonebook contact with synclog
                    val phoneContactHash = phoneContact.syncHash()
                    val connectionHash = connection.syncHash()

                    // check if syncInfo hash is different from phone book one
                    if (phoneContactHash.differsFrom(contact.hash_phonebook)) {

                        // its not synched and its managed by the app, but in different state: mark as not synched
                        contact.sync = false
                        saveSyncInfo(contact)
                    }

                    // check if connection has some changes
                    if (contact.sync && connectionHash.differsFrom(contact.hash_phonebook)) {

                        // connection has changed, update in phonebook and store new hash
                        contact.hash_phonebook = connectionHash
                        contact.hash_synchronized = connectionHash

                        contact.id_phonebook = updateInPhonebook(contact.id_phonebook, connection)

                        saveSyncInfo(contact)
                    }

                }

                // now we have processed all synched
                // now we check all connections which have no sync record in the DB
                val newConnections = connections.filter { connection ->
                    syncedContacts.map { it.id_connection }
                        .contains(connection.id)
                        .not()
                }

                // New means no record of any kind exists, so connections whose records are marked
                // unsynced are not added again.
                newConnections.forEach {

                    val phoneBookId = saveToPhonebook(it)
                    val hash = it.syncHash()

                    // default: sync enabled!
                    val sync = true

                    val synced = SyncedContact(
                        it.id,
                        phoneBookId,
                        hash,
                        hash,
                        sync)

                    saveSyncInfo(synced)
                }

            }
            .subscribe()

    }

    // MARK: DB and Phonebook operations

    internal fun saveSyncInfo(synced: SyncedContact) {
        // Used both for new records and for saving changes to existing ones.
        DB.syncDAO().insertOne(synced)
    }

    internal fun saveToPhonebook(connection: API_Connection): Int {
        Timber.d("Saving: ${connection.contact?.name()}")
        val data = connection.toContact()
        // Returns the id of the new contact from the saver library.
        val insertedId = ContactsSaverBuilder(App.context).saveContact(data)
        return insertedId
    }

    /**
     * Updates by deleting the old entry and saving a new one; callers must store the returned id.
     */
    internal fun updateInPhonebook(phonebook_id: Int, connection: API_Connection): Int {

        deleteContact(phonebook_id)

        val data = connection.toContact()
        Timber.d("Updating: ${connection.contact?.name()} with id: $phonebook_id")
        val insertedId = ContactsSaverBuilder(App.context).saveContact(data)
        return insertedId
    }

    internal fun deleteContact(phonebook_id: Int) {
        val ops = ArrayList<ContentProviderOperation>()
        val mContentResolver = App.context.contentResolver

        // Deletes every raw contact whose CONTACT_ID equals the given id.
        ops.add(
            ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                .withSelection(
                    "${ContactsContract.RawContacts.CONTACT_ID} = ?",
                    arrayOf(phonebook_id.toString())
                )
                .build())
// delete data in single transaction
        try {
            mContentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
            ops.clear()
        } catch (e: Exception) {
            // Errors are logged and swallowed, so callers continue as if the delete succeeded.
            Timber.e(e)
        }
    }

    // MARK: Hash utils

    internal fun String.differsFrom(s: String): Boolean {
        // Plain string inequality, used to compare sync hashes.
        return ! (this == s)
    }

    // turn sync on, copy to phone, and mark as synced
    fun enableForConnection(connection: API_Connection) {
        // Turns sync back on for one connection and rewrites its phone entry through
        // delete-and-save; if the old entry is already gone the delete affects nothing and a new
        // contact is created.
        obs += Observable.just(connection)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe {

                val contact = DB.syncDAO().getByConnectionId(it.id).blockingGet()
                contact.sync = true

                // if the contact was removed from phonebook, we can only create it
                val phoneBookId = contact.id_phonebook
                contact.id_phonebook = updateInPhonebook(phoneBookId, it)
                saveSyncInfo(contact)

            }
    }

    /**
     * Prompts at most once: it returns if sync is on or the user was already asked, and marks the
     * question as asked right after showing the dialog, whatever the answer.
     */
    fun askForSyncSettingIfNot(activity: Activity, fragment: Fragment) {

        if (DataRepository.isSyncContactsEnabled)
            return

        if (DataRepository.isAskedForContactsSync)
            return

        activity.alert {

            titleResource = R.string.auto_settingsAutoSaveContactsTitle
            messageResource = R.string.auto_autoSaveContactsRequestText
            positiveButton(R.string.auto_ok) {
                syncSettingChanged(activity, fragment, true)
            }
            negativeButton(R.string.auto_cancel) { }

        }.show()

        DataRepository.setAskedForContactsSync()
    }

}
