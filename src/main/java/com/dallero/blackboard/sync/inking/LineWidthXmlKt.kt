@file:JvmName("LineWidthXmlKt")

package com.dallero.blackboard.sync.inking

import com.dallero.blackboard.sync.rendering.LineWidthSettings
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * Builds an element that lineWidthFrom reads back, since it carries the matching xml:id and all
 * twelve attributes. The element is not attached to doc, so the caller must insert it.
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
