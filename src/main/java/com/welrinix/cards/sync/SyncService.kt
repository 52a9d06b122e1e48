package com.welrinix.cards.sync

import android.app.Service
import android.content.Intent
import android.os.IBinder

class SyncService : Service() {

    companion object {
        // Storage for an instance of the sync adapter
        private var sSyncAdapter: SyncAdapter? = null

        // Object to use as a thread-safe lock
        private val sSyncAdapterLock = Object()
    }

    override fun onCreate() {
        // The lock and null check keep one adapter per process, shared by every SyncService
        // instance.
        synchronized(sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = SyncAdapter(applicationContext, true)
            }
        }
    }

    override fun onBind(intent: Intent): IBinder {
        // onCreate always runs before onBind, so the throw covers only the nullable type.
        return sSyncAdapter?.syncAdapterBinder ?: throw IllegalStateException()
    }

}
