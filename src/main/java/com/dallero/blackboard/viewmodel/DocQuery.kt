package com.dallero.blackboard.viewmodel

import android.util.Log

import com.dallero.blackboard.model.KDIDocument
import com.dallero.blackboard.model.KDIFlag
import com.dallero.blackboard.model.KDISortedDocument

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import io.realm.Case
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import java.io.Externalizable
import java.io.ObjectInput
import java.io.ObjectOutput

/**
 * Query that filters documents and days by text, flag and folder, then by any chained filters. It
 * is itself the first entry of its own filter chain.
 */
class DocQuery(folderID : String? = null) : Filter, Externalizable{

    /**
     * Externalizable needs a public no-argument constructor. readExternal then restores the filter
     * state.
     */
    constructor(): this(null)


    //publish changes/updates to this `Query`
    private val changeEmitter = PublishSubject.create<Unit>()
    /**
     * Emits after any filter value changes, a filter is added, or the KDISortedDocument table
     * changes. The caches are already cleared by then, so subscribers re-fetch.
     */
    var onChange : Observable<Unit> = changeEmitter


    /**
     * chain other `Filters` queued into this one
     */
    private val _filters = mutableListOf<Filter>(this)

    //cached filtered documents and days
    private var _cacheResults : RealmResults<KDIDocument>? = null
    private var _daysCache : RealmResults<KDISortedDocument>? = null

    /**
     * filter document results by search text
     *      searches both document titles and notes filtering on 'contains'
     *
     * assign null to clear
     */
    var textFilter: String? = null
        set(value){
            // Assigning the same value neither clears the caches nor emits a change.
            if(field != value) {
                field = value
                clearCaches()
            }
        }


    /**
     * filter document results to only those flagged with [flagFilter]
     */
    var flagFilter: KDIFlag? = null
        set(value){
            if(field != value) {
                field = value
                clearCaches()
            }
        }



    /**
     * filter document results by owning folder matching [folderFilter]
     *      if [folderFilter] is null, all documents not in the erased folder will be included
     */
    var folderFilter : String? = folderID
        set(value){
            if(field != value) {
                field = value
                clearCaches()
            }
        }




    /**
     * Opened at construction: any change to the KDISortedDocument table drops both caches, so
     * cached results never outlive a data change.
     */
    private val dayWatcher: Disposable = Realm.getDefaultInstance()
            .where(KDISortedDocument::class.java)
            .findAll()
            .asChangesetObservable()
            .subscribe { _ ->
                clearCaches()
                Log.v("ArchiveAdapter", "clearCache()")
            }



    /**
     * clear all filtered query caches
     */
    private fun clearCaches(){
        // The caches are cleared before emitting, so subscribers calling days() or unsorted()
        // rebuild with the current filters.
        _cacheResults = null
        _daysCache = null
        changeEmitter.onNext(Unit)
    }




    /**
     * add a filtering operation that is *chained* on to the result of all the other filtering
     * operation.
     * @param[filter] - `Filter` to operate on result of previous filtering
     */
    public fun addFilter(filter : Filter){
        // Chained filters run after this query's own filters, in the order they were added.
        _filters.add(filter)
        clearCaches()
    }




    /**
     * fetch sorted `KDISortedDocument`s according to all registered `Filter`s
     */
    fun days() = _daysCache ?: getDaysFiltered()


    /**
     * fetch the day's `KDIDocument`s at [index], sorted by date, according to all registered `Filter`s
     */
    fun documentsFromDay(index : Int)
            = getFilteredDocs(days()[index]!!.documents
            .where()
            .findAll())
            .sort("dateCreated", Sort.DESCENDING)



    /**
     * fetch unsorted `KDIDocument`s according to all registered `Filter`s
     */
    fun unsorted() = _cacheResults ?: getFilteredDocs()




    /**
     * fetch `KDIDocument`s sorted by date according to all registered `Filter`s
     */
    fun sortDate() = unsorted().sort("dateCreated", Sort.DESCENDING)




    /**
     * fetch `KDIDocument`s sorted by title according to all registered `Filter`s
     */
    fun sortABC() = unsorted().sort("title", Sort.ASCENDING)




    /**
     * refresh cached docs with all [Filter]s added to this [DocQuery]
     */
    private fun getFilteredDocs(initial: RealmResults<KDIDocument>? = null): RealmResults<KDIDocument> {

        var initialDocs = initial ?: KDIDocumentVM().getAllDocs()

        //cumulative filter operations
        for(filter in _filters){
            // Each filter narrows the previous result. This instance is first in the list, so its
            // own filters always apply before chained ones.
            initialDocs = filter.filterDocs(initialDocs)
        }

        //update cache, only for the full listing: a day's documents must not replace it
        if (initial == null) _cacheResults = initialDocs

        return initialDocs
    }



    /**
     * update sorted document cache with all filters in this instance
     */
    private fun getDaysFiltered(): RealmResults<KDISortedDocument> {

        var initialDays = KDISortedDocumentVM().allSortedDocuments

        //cumulative filter operations
        for(filter in _filters){
            // Same order as in getFilteredDocs: this query first, then chained filters.
            initialDays = filter.filterDays(initialDays)
        }

        //update cache
        _daysCache = initialDays

        return initialDays
    }




    /**
     * filter sorted document days by all folder, flag, and text filters
     * @param[days] - days to filter
     * @return `RealmResults<KDISortedDocument>` fitted to filters
     */
    override fun filterDays(days: RealmResults<KDISortedDocument>): RealmResults<KDISortedDocument> {

        //selection for 'over text'
        var results = days

        // Link query: a day is kept if any of its documents matches. That day may still hold
        // non-matching documents, which is why documentsFromDay filters the day's documents again.
        textFilter?.let {
            val title = KDISortedDocument::documents.name + "." + KDIDocument::title.name
            val note = KDISortedDocument::documents.name + "." + KDIDocument::note.name

            results = results.where()
                    .beginGroup()
                    .contains(title, it, Case.INSENSITIVE)
                    .or()
                    .contains(note, it, Case.INSENSITIVE)
                    .endGroup()
                    .findAll()
        }


        //filter out by flag association
        flagFilter?.let {

            // The flag is stored as the KDIFlag ordinal, so reordering the KDIFlag constants
            // changes which stored documents match.
            val flag = KDISortedDocument::documents.name+"."+KDIDocument::flag.name
            results = results.where()
                    .equalTo(flag, it.ordinal)
                    .findAll()
        }


        //filter out results unassociated with given folderId
        //  or everything that is not erased if not specificed
        val folderField = KDISortedDocument::documents.name+"."+KDIDocument::associatedFolderId.name
        // A null folder means every folder except the erased one.
        results = if(folderFilter != null){
            results.where()
                    .equalTo(folderField, folderFilter)
                    .findAll()

        } else {
            results.where()
                    .notEqualTo(folderField, KDIFolderVM.erasedFolderId)
                    .findAll()
        }


        return results
    }



    /**
     * filter sorted `KDIDocument`s by all folder, flag, and text filters
     * @param[docs] - docs to filter
     * @return `RealmResults<KDIDocument>` fitted to filters
     */
    override fun filterDocs(docs: RealmResults<KDIDocument>): RealmResults<KDIDocument> {

        //selection for 'over text'
        var results = docs

        // Case-insensitive substring match on the title or the note.
        textFilter?.let {
            results = results.where()
                    .beginGroup()
                    .contains(KDIDocument::title.name, it, Case.INSENSITIVE)
                    .or()
                    .contains(KDIDocument::note.name, it, Case.INSENSITIVE)
                    .endGroup()
                    .findAll()
        }


        //filter out by flag association
        flagFilter?.let {
            // Matches by KDIFlag ordinal, as in filterDays.
            results = results.where()
                    .equalTo(KDIDocument::flag.name, it.ordinal)
                    .findAll()
        }


        //filter out results unassociated with given folderId
        //  or everything that is not erased if not specificed
        results = if(folderFilter != null){
            results.where()
                    .equalTo(KDIDocument::associatedFolderId.name, folderFilter)
                    .findAll()

        } else {
            // With no folder set, erased documents are still excluded.
            results.where()
                    .notEqualTo(KDIDocument::associatedFolderId.name, KDIFolderVM.erasedFolderId)
                    .findAll()
        }

        return results
    }





    //----- serialization -----//

    override fun readExternal(input: ObjectInput?) {
        // Reads must mirror writeExternal exactly: a flag and a string for each of text, flag and
        // folder, then the list of chained filters.
        input?.let {

            //restore search text
            val searchActive = it.readBoolean()
            // The setters run here, so each restore clears the caches and emits a change.
            textFilter = it.readUTF()
            // When inactive, the placeholder string was written only to keep the stream layout, so
            // it is discarded.
            if (!searchActive) textFilter = null


            //restore flag
            val flagActive = it.readBoolean()
            val flagValue =  it.readUTF()
            // The flag is stored by name, not ordinal. Renaming a constant makes valueOf throw
            // IllegalArgumentException on old data.
            flagFilter = if (flagActive) KDIFlag.valueOf(flagValue) else null


            //restore owning folder filter
            val folderActive = it.readBoolean()
            folderFilter = it.readUTF()
            if (!folderActive) folderFilter = null


            //restore other filters
            (it.readObject() as? Collection<Filter>)?.let{ list ->
                _filters.addAll(list)
            }

        }
    }


    override fun writeExternal(output: ObjectOutput?) {
        output?.let{

            //write search text data
            it.writeBoolean(textFilter!=null)
            // writeUTF rejects null, so an empty string stands in. The preceding boolean separates
            // null from an empty search.
            it.writeUTF( textFilter ?: "")


            //write flag filter data
            it.writeBoolean(flagFilter!=null)
            it.writeUTF(flagFilter?.name ?: "")


            //write owning folder filter data
            it.writeBoolean(folderFilter!=null)
            it.writeUTF(folderFilter ?: "")


            //write other filters
            //  excluding this instance of `DocQuery`
            val otherFilters = ArrayList<Filter>()
            for(filter in _filters){
                // This instance is excluded because the no-argument constructor already puts the
                // new instance at the head of _filters.
                if (filter != this) otherFilters.add(filter)
            }
            // Every chained filter and its fields must be serializable for this write to succeed.
            it.writeObject(otherFilters)

        }
    }
}
