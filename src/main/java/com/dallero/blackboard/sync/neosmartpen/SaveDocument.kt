/*
 * Carries an ink document, its save status and the recorded time.
 */
package com.dallero.blackboard.sync.neosmartpen

import com.dallero.blackboard.sync.inking.IMutableInk

data class SaveDocument(val ink: IMutableInk, val status: DocumentStatus, val saveTime: Long)
