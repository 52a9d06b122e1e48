/*
 * Describes one queued offline action: its type plus optional connection, notes or photo path.
 */
package com.welrinix.cards.data.offline

import com.welrinix.cards.data.models.API_Connection

class OfflineOperation(
    val type: OfflineOperationType,
    val connectionData: API_Connection? = null,
    val connectBy: String? = null,
    val notes: String? = null,
    val photoPath: String? = null,
)
