/*
 * Pairs a RequestState with an optional payload and error message.
 */
package com.welrinix.base.network

class Request<T>(var state: RequestState, val data: T? = null, val error: String? = null) {
}
