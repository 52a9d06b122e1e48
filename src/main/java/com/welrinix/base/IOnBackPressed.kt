/*
 * Contract for objects that handle a back press when called.
 */
package com.welrinix.base

interface IOnBackPressed {
    fun onBackPressed()
}
