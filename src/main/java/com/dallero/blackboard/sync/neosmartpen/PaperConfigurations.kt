/*
 * Declares the nine paper layouts the pen code recognises and collects them into paperConfigs.
 * Every layout shares sectionId 3, ownerId 27, inputMode 1 and 4.821f for both mm fields, and
 * differs only by pageId, apiFile and button ranges. The four note layouts use NOTE with pageIds
 * 337 to 340, and the five letter layouts use LETTER with pageIds 333 to 336 and 1095. Each layout
 * carries one NCodeButton whose action calls saveAndNextPage on the value it is handed.
 */
package com.dallero.blackboard.sync.neosmartpen

/**
 * This is a private var, so only this file can reassign it; each config copies the value into
 * apiFile when it is built, so a later reassignment would not reach existing configs.
 */
private var LETTER: String = "default.ink"
private var NOTE: String = "note.ink"

/**
 * The two ranges on this button are repeated unchanged in all four note layouts.
 */
private val ccNoteBlank = NCodePaperConfig (
    sectionId = 3,
    ownerId = 27,
    pageId = 337,
    inputMode = 1,
    apiFile = NOTE,
    mmHorizontal = 4.821f,
    mmVertical = 4.821f,
    buttons = listOf(
        NCodeButton(
            58.2..69.5,
            74.0..80.25,
            { c -> c.saveAndNextPage() } ,
        )
    )
)
private val ccNoteLine = NCodePaperConfig (
    sectionId = 3,
    ownerId = 27,
    pageId = 338,
    inputMode = 1,
    apiFile = NOTE,
    mmHorizontal = 4.821f,
    mmVertical = 4.821f,
    buttons = listOf(
        NCodeButton(
            58.2..69.5,
            74.0..80.25,
            { c -> c.saveAndNextPage() } ,
        )
    )
)
private val ccNoteDot = NCodePaperConfig (
    sectionId = 3,
    ownerId = 27,
    pageId = 339,
    inputMode = 1,
    apiFile = NOTE,
    mmHorizontal = 4.821f,
    mmVertical = 4.821f,
    buttons = listOf(
        NCodeButton(
            58.2..69.5,
            74.0..80.25,
            { c -> c.saveAndNextPage() } ,
        )
    )
)
private val ccNoteGrid = NCodePaperConfig (
    sectionId = 3,
    ownerId = 27,
    pageId = 340,
    inputMode = 1,
    apiFile = NOTE,
    mmHorizontal = 4.821f,
    mmVertical = 4.821f,
    buttons = listOf(
        NCodeButton(
            58.2..69.5,
            74.0..80.25,
            { c -> c.saveAndNextPage() } ,
        )
    )
)
/**
 * Unlike the other eight layouts, this one is public, so other files can use it directly as well
 * as through paperConfigs.
 */
val ccLetterBlank = NCodePaperConfig (
    sectionId = 3,
    ownerId = 27,
    pageId = 333,
    inputMode = 1,
    apiFile = LETTER,
    mmHorizontal = 4.821f,
    mmVertical = 4.821f,
    buttons = listOf(
        NCodeButton(
            85.9..102.0,
            107.5..117.5,
            { c -> c.saveAndNextPage() } ,
        )
    )
)
/**
 * Every letter layout repeats the button ranges of ccLetterBlank.
 */
private val ccLetterLine = NCodePaperConfig (
    sectionId = 3,
    ownerId = 27,
    pageId = 334,
    inputMode = 1,
    apiFile = LETTER,
    mmHorizontal = 4.821f,
    mmVertical = 4.821f,
    buttons = listOf(
        NCodeButton(
            85.9..102.0,
            107.5..117.5,
            { c -> c.saveAndNextPage() } ,
        )
    )
)
private val ccLetterDot = NCodePaperConfig (
    sectionId = 3,
    ownerId = 27,
    pageId = 335,
    inputMode = 1,
    apiFile = LETTER,
    mmHorizontal = 4.821f,
    mmVertical = 4.821f,
    buttons = listOf(
        NCodeButton(
            85.9..102.0,
            107.5..117.5,
            { c -> c.saveAndNextPage() } ,
        )
    )
)
private val ccLetterGrid = NCodePaperConfig (
    sectionId = 3,
    ownerId = 27,
    pageId = 336,
    inputMode = 1,
    apiFile = LETTER,
    mmHorizontal = 4.821f,
    mmVertical = 4.821f,
    buttons = listOf(
        NCodeButton(
            85.9..102.0,
            107.5..117.5,
            { c -> c.saveAndNextPage() } ,
        )
    )
)
private val ccLetterPlanner = NCodePaperConfig (
    sectionId = 3,
    ownerId = 27,
    pageId = 1095,
    inputMode = 1,
    apiFile = LETTER,
    mmHorizontal = 4.821f,
    mmVertical = 4.821f,
    buttons = listOf(
        NCodeButton(
            85.9..102.0,
            107.5..117.5,
            { c -> c.saveAndNextPage() } ,
        )
    )
)
/**
 * The private layouts are visible only inside this file, so a new layout must be listed here to
 * reach other code; the order is notes first, then letters.
 */
val paperConfigs = listOf(
    ccNoteBlank,
    ccNoteLine,
    ccNoteDot,
    ccNoteGrid,
    ccLetterBlank,
    ccLetterLine,
    ccLetterDot,
    ccLetterGrid,
    ccLetterPlanner
)
