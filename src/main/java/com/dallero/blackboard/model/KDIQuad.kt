/*
 * Serializable quadrilateral kept as eight raw corner coordinates plus four KDIPoint corners built
 * from them, with a hasQuad flag beside them.
 */
package com.dallero.blackboard.model

import android.graphics.Point
import java.io.Serializable

class KDIQuad(var hasQuad: Boolean, var topLeftX: Int, var topLeftY: Int, var topRightX: Int, var topRightY: Int, var bottomLeftX: Int, var bottomLeftY: Int, var bottomRightX: Int, var bottomRightY: Int): Serializable
{
    var topLeft: KDIPoint = KDIPoint(0, 0)
    var topRight: KDIPoint = KDIPoint(0, 0)
    var bottomLeft: KDIPoint = KDIPoint(0, 0)
    var bottomRight: KDIPoint = KDIPoint(0, 0)

    // Corners are built once here, so later writes to the raw coordinate properties do not update
    // them, nor the reverse.
    init {
        topLeft = KDIPoint(topLeftX, topLeftY)
        topRight = KDIPoint(topRightX, topRightY)
        bottomLeft = KDIPoint(bottomLeftX, bottomLeftY)
        bottomRight = KDIPoint(bottomRightX, bottomRightY)
    }

    // Unpacks Android Points, e.g. topLeft (3, 4) becomes topLeftX 3 and topLeftY 4.
    constructor(hasQuad: Boolean, topLeft: Point, topRight: Point, bottomLeft: Point, bottomRight: Point): this(hasQuad,
        topLeft.x, topLeft.y, topRight.x, topRight.y, bottomLeft.x, bottomLeft.y, bottomRight.x, bottomRight.y)
}
