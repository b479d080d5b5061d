/*
 * Enumerates three statuses: Saved, Next and Erased.
 */
package com.dallero.blackboard.sync.neosmartpen

enum class DocumentStatus {
    Saved, Next, Erased
}
