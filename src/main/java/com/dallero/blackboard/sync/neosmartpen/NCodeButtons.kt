/*
 * Fixed buttons on specific NCode pages, each pairing x and y ranges with one NCodeActionTarget
 * action.
 */
package com.dallero.blackboard.sync.neosmartpen

val eraseBtn = NCodeButton(3, 26, 2, 1, 8.0..33.3, 21.2..109.5, NCodeActionTarget::saveAndNextPage)
val inTemplateErase = NCodeButton(3, 27, 517, 1, 72.0..78.4, 0.0..11.5, NCodeActionTarget::eraseWithoutSaving)
val inTemplateSave = NCodeButton(3, 27, 517, 1, 83.7..90.0, 0.0..11.5, NCodeActionTarget::saveAndKeepModifying)
/**
 * The shared edges 78.4 and 83.7 fall in two closed ranges, so a dot there matches this button and
 * its neighbour.
 */
val inTemplateNext = NCodeButton(3, 27, 517, 1, 78.4..83.7, 0.0..11.5, NCodeActionTarget::saveAndNextPage)
val pocketNoteErase = NCodeButton(3, 27, 601, 9, 33.0..37.7, 11.8..15.5, NCodeActionTarget::eraseWithoutSaving)
val pocketNoteNext = NCodeButton(3, 27, 601, 9, 27.87..33.0, 11.8..15.5, NCodeActionTarget::saveAndNextPage)
val pocketNoteSave = NCodeButton(3, 27, 601, 9, 22.0..27.87, 11.8..15.5, NCodeActionTarget::saveAndKeepModifying)
