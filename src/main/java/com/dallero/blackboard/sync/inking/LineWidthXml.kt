/*
 * Converts LineWidthSettings to and from the attributes of an inkml:annotation element that is
 * tagged with the line-width-settings id. toXml builds a new element that carries the id and all
 * twelve values as strings. lineWidthFrom reads those values back into a settings object, and
 * updateNode rewrites the values of an element that already exists. All three use the same
 * attribute-name constants, so renaming one changes both the format that is written and the format
 * that is expected.
 */
package com.dallero.blackboard.sync.inking

import com.dallero.blackboard.sync.rendering.LineWidthSettings
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

internal object LineWidthXml {
    const val LINE_WIDTH_ID = "line-width-settings"
    const val MAX_WIDTH = "mmMaxWidth"
    const val USE_PRESSSURE = "usePressure"
    const val USE_VELOCITY = "useVelocity"
    const val X0 = "x0"
    const val Y0 = "y0"
    const val X1 = "x1"
    const val Y1 = "y1"
    const val X3 = "x3"
    const val Y3 = "y3"
    const val X2 = "x2"
    const val Y2 = "y2"
    const val V_MODIFIER = "vModifier"


    internal fun lineWidthFrom(node: Node?): LineWidthSettings? {
            return if (node?.getAttr("xml:id")?.nodeValue == LINE_WIDTH_ID)
                LineWidthSettings(
                        node.getAttr(MAX_WIDTH)?.nodeValue?.toDouble() ?: return null,
                        node.getAttr(USE_PRESSSURE)?.nodeValue?.toBoolean() ?: return null,
                        node.getAttr(USE_VELOCITY)?.nodeValue?.toBoolean() ?: return null,
                        Pair(node.getAttr(X0)?.nodeValue?.toDouble() ?: return null,
                                node.getAttr(Y0)?.nodeValue?.toDouble() ?: return null),
                        Pair(node.getAttr(X1)?.nodeValue?.toDouble() ?: return null,
                                node.getAttr(Y1)?.nodeValue?.toDouble() ?: return null),
                        Pair(node.getAttr(X2)?.nodeValue?.toDouble() ?: return null,
                                node.getAttr(Y2)?.nodeValue?.toDouble() ?: return null),
                        Pair(node.getAttr(X3)?.nodeValue?.toDouble() ?: return null,
                                node.getAttr(Y3)?.nodeValue?.toDouble() ?: return null),
                        node.getAttr(V_MODIFIER)?.nodeValue?.toDouble() ?: return null)
            else null
    }


    /**
     * Only overwrites attributes the node already has; missing ones are skipped rather than
     * created, and xml:id is not touched. Setting textContent on an attribute node replaces its
     * value.
     */
    fun updateNode(existing: Node, lw: LineWidthSettings) {
        existing.getAttr(MAX_WIDTH)?.let { it.textContent = lw.mmMaxWidth.toString() }
        existing.getAttr(USE_PRESSSURE)?.let { it.textContent = lw.usePressure.toString() }
        existing.getAttr(USE_VELOCITY)?.let { it.textContent = lw.useVelocity.toString() }
        existing.getAttr(V_MODIFIER)?.let { it.textContent = lw.vModifer.toString() }
        existing.getAttr(X0)?.let { it.textContent = lw.p0.first.toString() }
        existing.getAttr(Y0)?.let { it.textContent = lw.p0.second.toString() }
        existing.getAttr(X1)?.let { it.textContent = lw.p1.first.toString() }
        existing.getAttr(Y1)?.let { it.textContent = lw.p1.second.toString() }
        existing.getAttr(X2)?.let { it.textContent = lw.p2.first.toString() }
        existing.getAttr(Y2)?.let { it.textContent = lw.p2.second.toString() }
        existing.getAttr(X3)?.let { it.textContent = lw.p3.first.toString() }
        existing.getAttr(Y3)?.let { it.textContent = lw.p3.second.toString() }
    }

}

/**
 * Writes every attribute that lineWidthFrom requires, under the same names, so an element built
 * here passes its checks.
 */
fun LineWidthSettings.toXml(doc: Document): Element = doc.createElement("inkml:annotation").also {
    it.setAttribute("xml:id", LineWidthXml.LINE_WIDTH_ID)
    it.setAttribute(LineWidthXml.MAX_WIDTH, mmMaxWidth.toString())
    it.setAttribute(LineWidthXml.USE_PRESSSURE, usePressure.toString())
    it.setAttribute(LineWidthXml.USE_VELOCITY, useVelocity.toString())
    it.setAttribute(LineWidthXml.V_MODIFIER, vModifer.toString())
    it.setAttribute(LineWidthXml.X0, p0.first.toString())
    it.setAttribute(LineWidthXml.Y0, p0.second.toString())
    it.setAttribute(LineWidthXml.X1, p1.first.toString())
    it.setAttribute(LineWidthXml.Y1, p1.second.toString())
    it.setAttribute(LineWidthXml.X2, p2.first.toString())
    it.setAttribute(LineWidthXml.Y2, p2.second.toString())
    it.setAttribute(LineWidthXml.X3, p3.first.toString())
    it.setAttribute(LineWidthXml.Y3, p3.second.toString())
}
