/*
 * Carries the file names one save wrote, with an empty ink name if none.
 */
package com.dallero.blackboard.utilities

data class SaveResult(val basePath: String, val drawingPath: String, val combinedPath: String, val inkPath: String)
