// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2), not the real library.
// Headless (view-less) androidx Fragment that asks for permissions with requestPermissions and
// emits, for each request, whether all of them were granted.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.fragment.app.Fragment
import io.reactivex.Observable
import io.reactivex.subjects.AsyncSubject

class RxPermissionsFragment : Fragment() {
    private val pending = HashMap<Int, AsyncSubject<Boolean>>()
    private var nextRequestCode = FIRST_REQUEST_CODE

    internal fun request(permissions: Array<String>): Observable<Boolean> {
        val subject = AsyncSubject.create<Boolean>()
        val requestCode = nextRequestCode++
        pending[requestCode] = subject
        @Suppress("DEPRECATION")
        requestPermissions(permissions, requestCode)
        return subject
    }

    @Deprecated("Deprecated in Fragment")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        val subject = pending.remove(requestCode) ?: return
        val granted = grantResults.isNotEmpty() &&
            grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        subject.onNext(granted)
        subject.onComplete()
    }

    companion object {
        internal const val TAG = "RxPermissionsFragment"
        // Fragment request codes must fit in the lower 16 bits.
        private const val FIRST_REQUEST_CODE = 42
    }
}
