/*
 * Document-list filters: hosts accept text and flag updates, and onFilterUpdate emits Filter
 * values, whose text FolderListFragment uses.
 */
package com.dallero.blackboard.activities

import com.dallero.blackboard.model.KDIFlag
import io.reactivex.Observable

interface IDocListFilters {

    data class Filter(val text: String?, val flag: KDIFlag?)

    fun updateTextFilter(text: String?)
    fun updateFlagFilter(flag : KDIFlag?)
    val onFilterUpdate: Observable<Filter>
}
