package com.dallero.blackboard.sync.util

import android.os.AsyncTask

/**
 * [AsyncTask] child class used to
 * asynchronously perform an operation in the background.
 *
 * @param Param Parameter type to pass into doInBackground()
 * @param Result Return type
 */
abstract class TaskForResult<Param, Result> : AsyncTask<Param, Void, Result>() {
    /**
     * Callbacks default to no-ops, so setting them is optional.
     */
    private var _onComplete: (Result) -> Unit = {}
    private var _beforeExecute: () -> Unit = {}

    var isRunning: Boolean = false
        protected set

    /** Sets a callback which is invoked on the UI thread with the task's result. */
    fun onComplete(callback: (Result) -> Unit): TaskForResult<Param, Result> {
        this._onComplete = callback
        return this
    }

    fun beforeExecute(callback: () -> Unit): TaskForResult<Param, Result> {
        this._beforeExecute = callback
        return this
    }

    /**
     * The beforeExecute callback runs while isRunning is still false.
     */
    override fun onPreExecute() {
        this._beforeExecute()
        this.isRunning = true
    }

    /**
     * isRunning is cleared before the callback, so the callback already sees the task as finished.
     */
    override fun onPostExecute(result: Result) {
        this.isRunning = false
        this._onComplete(result)
    }

    /** Performs the background work for the given parameter. **/
    abstract fun doInBackground(param: Param): Result

    /**
     * An AsyncTask instance runs only once. Calling this a second time throws
     * IllegalStateException.
     */
    fun execute(param: Param) {
        super.execute(param)
    }

    /**
     * Only the first parameter is used; any others are ignored.
     */
    override fun doInBackground(vararg params: Param): Result {
        require(params.isNotEmpty()) { "At least one parameter must be passed to execute()" }
        return this.doInBackground(params[0])
    }

}
