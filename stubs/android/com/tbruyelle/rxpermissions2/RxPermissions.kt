// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2), not the real library.
// isGranted checks ContextCompat.checkSelfPermission. request emits true at once when every
// permission is already granted; otherwise it asks for the missing ones through a headless
// RxPermissionsFragment (Fragment.requestPermissions) and emits true only if all end up granted,
// then completes. request must be subscribed on the main thread.
package com.tbruyelle.rxpermissions2

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import io.reactivex.Observable

class RxPermissions private constructor(
    private val context: () -> Context,
    private val fragmentManager: () -> FragmentManager
) {
    constructor(activity: FragmentActivity) :
        this({ activity }, { activity.supportFragmentManager })

    constructor(fragment: Fragment) :
        this({ fragment.requireContext() }, { fragment.childFragmentManager })

    fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context(), permission) ==
            PackageManager.PERMISSION_GRANTED

    fun request(vararg permissions: String): Observable<Boolean> = Observable.defer {
        val missing = permissions.filterNot { isGranted(it) }
        if (missing.isEmpty()) Observable.just(true)
        else headlessFragment().request(missing.toTypedArray())
    }

    private fun headlessFragment(): RxPermissionsFragment {
        val manager = fragmentManager()
        val existing = manager.findFragmentByTag(RxPermissionsFragment.TAG)
        if (existing is RxPermissionsFragment) return existing
        val fragment = RxPermissionsFragment()
        manager.beginTransaction()
            .add(fragment, RxPermissionsFragment.TAG)
            .commitNowAllowingStateLoss()
        return fragment
    }
}
