/*
 * Receives dots from the pen SDK and republishes each one on a subject chosen by its dot type.
 */
package com.dallero.blackboard.sync.neosmartpen

import android.util.Log
import com.dallero.blackboard.sync.util.TAG
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import kr.neolab.sdk.ink.structure.Dot
import kr.neolab.sdk.ink.structure.DotType
import kr.neolab.sdk.pen.penmsg.IPenDotListener

class DotObservable : IPenDotListener {
    companion object {
        /**
         * Maps each raw dot type number to its enum entry for the lookup in onReceiveDot.
         */
        val keys: Map<Int, DotType> = DotType.values().map { it.value to it }.toMap()
    }

    private val observables: MutableMap<DotType, PublishSubject<Dot>> = hashMapOf()

    operator fun get(dt: DotType): Observable<Dot> {
        // Subjects are created on first request. A dot whose type was never requested is logged
        // and dropped, and because these are PublishSubjects, subscribers only see dots that
        // arrive after they subscribe.
        var emitter = observables[dt]
        if (emitter == null) {
            emitter = PublishSubject.create()
            observables[dt] = emitter
        }
        return emitter
    }

    override fun onReceiveDot(macAddress: String, dot: Dot) {
        // Throws if the dot's type number has no enum entry.
        val type = keys[dot.dotType]!!
        if (observables[type] != null) observables[type]!!.onNext(dot)
        else Log.w(TAG(this), "No emitter for dot type: " + type.name)
    }
}
