/*
 * Keeps only days and documents whose flag field differs from NO_FLAG, as a stateless Filter that
 * DocQuery can chain through addFilter after its own text, flag and folder steps.
 */
package com.dallero.blackboard.viewmodel

import com.dallero.blackboard.model.KDIDocument
import com.dallero.blackboard.model.KDISortedDocument

import io.realm.RealmResults

class FlaggedDocsFilter: Filter {

    override fun filterDays(days: RealmResults<KDISortedDocument>): RealmResults<KDISortedDocument>{

        //filter out by flag association
        val flag = KDISortedDocument::documents.name+"."+KDIDocument::flag.name
        // The link path makes a day pass when any of its linked documents has a flag other than
        // NO_FLAG.
        return days.where()
                .notEqualTo(flag, NO_FLAG)
                .findAll()
    }


    override fun filterDocs(docs: RealmResults<KDIDocument>): RealmResults<KDIDocument> {

        //filter out using flag
        return docs.where()
                .notEqualTo(KDIDocument::flag.name, NO_FLAG)
                .findAll()
    }


    companion object{
        const val NO_FLAG = -1
    }
}
