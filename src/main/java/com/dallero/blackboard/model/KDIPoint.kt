package com.dallero.blackboard.model

import java.io.Serializable

/**
 * One corner of a KDIQuad in image pixels; Serializable so a quad can travel in an Intent.
 */
data class KDIPoint(var x: Int, var y: Int) : Serializable
