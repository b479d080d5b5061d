/*
 * Wraps a lambda as a TaskForResult, so background work needs no subclass.
 */
package com.dallero.blackboard.sync.util

class DoAsync<Param, Result> : TaskForResult<Param, Result>() {
    private lateinit var _task: (Param) -> Result

    /**
     * Must run before execute, or doInBackground reads an uninitialized lateinit and throws.
     */
    fun async(task: (Param) -> Result): DoAsync<Param, Result> {
        this._task = task
        return this
    }

    override fun doInBackground(param: Param): Result = _task(param)
}
