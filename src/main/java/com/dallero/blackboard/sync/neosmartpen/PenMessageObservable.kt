package com.dallero.blackboard.sync.neosmartpen

import android.util.Log
import com.dallero.blackboard.sync.util.TAG
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import kr.neolab.sdk.pen.penmsg.IPenMsgListener
import kr.neolab.sdk.pen.penmsg.PenMsg

/**
 * Filters the observable' returned emissions by type specific category
 */
class PenMessageObservable : IPenMsgListener {
    /**
     * Holds one subject per message type, created on first request.
     */
    private val observables = HashMap<Int, PublishSubject<PenMsg>>()

    /**
     * Returns the type specific observable.
     *
     * @param msgType - property of PenMsg, which gets messaged by your subscription
     */
    operator fun get(msgType: Int) : Observable<PenMsg> {
        // Repeated calls return the same subject, so all subscribers to a type share its
        // emissions.
        if (!observables.containsKey(msgType)) {
            observables[msgType] = PublishSubject.create()
        }
        return observables[msgType]!!
    }

    override fun onReceiveMessage(penAddress: String?, msg: PenMsg) {
        // Types never requested are only logged. A PublishSubject does not replay, so later
        // subscribers miss earlier messages.
        observables[msg.penMsgType]?.let {
            Log.v(TAG(this),"Emitted ${MessageTypeMapper[msg.penMsgType]}")
            it.onNext(msg)
        } ?: Log.w(TAG(this), "No emitter for the PenMsgType: ${MessageTypeMapper[msg.penMsgType]}")
    }
}
