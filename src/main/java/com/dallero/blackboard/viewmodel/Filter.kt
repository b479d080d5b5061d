package com.dallero.blackboard.viewmodel

import com.dallero.blackboard.model.KDIDocument
import com.dallero.blackboard.model.KDISortedDocument

import io.realm.RealmResults

import java.io.Serializable

/**
 * Serializable because DocQuery writes chained filters with writeObject. Each call receives the
 * previous filter's output and returns results narrowed from it.
 */
interface Filter: Serializable{

    //these methods are called by `DocQuery` instances when it
    //is .filterDays or .filterDocs



    /**
     * filter the given `RealmResults<KDISortedDocuments>`
     * @param[days] - days to filter
     * @return `RealmResults<KDISortedDocuments>` fitted to filters
     */
    fun filterDays(days: RealmResults<KDISortedDocument>): RealmResults<KDISortedDocument>



    /**
     * filter the given `RealmResults<KDIDocument>`
     * @param[docs] - docs to filter
     * @return `RealmResults<KDIDocument>` fitted to filters
     */
    fun filterDocs(docs: RealmResults<KDIDocument>): RealmResults<KDIDocument>

}
