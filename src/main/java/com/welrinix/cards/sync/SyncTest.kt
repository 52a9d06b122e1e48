/*
 * Creates the app's account on first use and saves a sample contact under it. addAccount registers
 * the account only when no account of that type exists yet, then calls addIvan in either case, so
 * every call saves one more contact.
 */
package com.welrinix.cards.sync

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import com.tomash.androidcontacts.contactgetter.entity.PhoneNumber
import com.tomash.androidcontacts.contactgetter.main.ContactDataFactory
import com.tomash.androidcontacts.contactgetter.main.contactsSaver.ContactsSaverBuilder
import timber.log.Timber

object SyncTest {
    private var ACCOUNT_NAME = "RS_username"
    private var ACCOUNT_TYPE = "com.welrinix.cards.ACCOUNT"

    fun addAccount(activity: Activity) {

        val newAccount = Account(ACCOUNT_NAME, ACCOUNT_TYPE)
        val accountManager = AccountManager.get(activity)
        //check if account already created
        var accounts = accountManager.getAccountsByType(ACCOUNT_TYPE)
        Timber.d("accounts size: ${accounts.size}")
        // Only the count is checked, so an existing account of this type with another name also
        // skips creation.
        if (accounts.size == 0){
            Timber.d("creating new account of type $ACCOUNT_TYPE...")
            val result = accountManager.addAccountExplicitly(newAccount,"password",null)
            Timber.d("... result is: $result")
        }
        addIvan(activity)
    }

    fun addIvan(context: Context) {
        val newContact = ContactDataFactory.createEmpty()
        // The account name and type put the contact under this app's account rather than a default
        // one.
        newContact.accountName = ACCOUNT_NAME
        newContact.accountType = ACCOUNT_TYPE
        newContact.compositeName = "Ivan Ivanov RS"
        newContact.phoneList  = listOf(PhoneNumber( "12345", "label_simple"))

        ContactsSaverBuilder(context).saveContact(newContact)
    }
}
