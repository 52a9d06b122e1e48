/*
 * Hands the system the binder of a new MyAccAuthenticator whenever it binds.
 */
package com.welrinix.cards.sync

import android.app.Service
import android.content.Intent
import android.os.IBinder

class MyAccAuthenticatorService : Service() {

    override fun onBind(intent: Intent): IBinder =
            MyAccAuthenticator(this).iBinder
}
