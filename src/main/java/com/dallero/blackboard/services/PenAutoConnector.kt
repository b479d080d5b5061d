package com.dallero.blackboard.services

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.dallero.blackboard.activities.BlackBoardApp
import com.dallero.blackboard.utilities.ExtraKeyStrings
import com.dallero.blackboard.utilities.PenRequirements
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * Observe connection changes in order to pause/resume attempts to connect.
 */
class PenAutoConnector {

    private val pauseAutoConnector: Disposable
    private val restartAutoConnector: Disposable
    private var initialRetry: Disposable? = null
    private var autoConnect: Disposable? = null

    private val context: Context?
        get() = BlackBoardApp.appContext.get()

    init {
        pauseAutoConnector = PenService.onPenConnected.subscribe {
            stop()
        }
        restartAutoConnector = PenService.onPenDisconnected.subscribe {
            startAutoConnect()
        }

        // Emits once after 30 seconds and retries the service start. stop() disposes it, so a
        // connection within that window cancels the retry.
        initialRetry = Observable.timer(INITIAL_RETRY_TIME.first, INITIAL_RETRY_TIME.second).subscribe {
            startPenService()
            initialRetry?.dispose()
        }
        // Immediate first attempt; the timer above retries once if this one does not connect.
        startPenService()
    }

    /**
     * Attempts to connect every [POLLING_RETRY_TIME].
     * This is called automatically when a disconnect event occurs.
     */
    fun startAutoConnect() {
        // Without an app context nothing is scheduled, and a later disconnect event tries again.
        val context = context ?: return

        if (PenRequirements(context).canConnectToPen()) {
            Log.v("PenAutoConnector", "Try connect.")

            val (delay, units) = POLLING_RETRY_TIME

            // Disposing the previous poller first means repeated disconnect events never leave
            // more than one interval running.
            autoConnect?.dispose()

            // The first tick comes after one full delay, not immediately: the first try is at 5
            // minutes, then every 5 minutes.
            autoConnect = Observable.interval(delay, delay, units).subscribe {
                startPenService()
            }
        }
    }

    /**
     * Stop trying to reconnect. Automatically called when a connection is received.
     */
    fun stop() {
        Log.v("PenAutoConnector", "stop trying to connect")
        autoConnect?.dispose()
        initialRetry?.dispose()
    }


    private fun startPenService() {
        val context = this@PenAutoConnector.context ?: return

        if (PenRequirements(context).canConnectToPen()) {
            Log.v("PenAutoConnector", "try to connect")
            val intent = Intent(context, PenService::class.java)
            intent.putExtra(PenService.PEN_COMMAND, PenService.CONNECT_PEN)
            // Marks the attempt as automatic rather than started by the user.
            intent.putExtra(ExtraKeyStrings.USER_INITIATED_CONNECTION, false)

            // From API 26 a background app must use startForegroundService, and the service must
            // then call startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }

    companion object {
        /**
         * How often to reconnect after pen disconnection is detected
         */
        private val POLLING_RETRY_TIME = 5L to TimeUnit.MINUTES

        /**
         * How long to wait for the notebook to initially try to connect.
         */
        private val INITIAL_RETRY_TIME = 30L to TimeUnit.SECONDS
    }
}
