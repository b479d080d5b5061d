/*
 * Keeps two brush registries, one by id and one by a color, size and lineWidth key, and writes
 * each new brush as an InkML brush element. getOrCreateBrush reuses the id for a matching key or
 * allocates a free "brN" id, then builds the element and passes it to the subclass through
 * onBrushCreated. getBrushFromNode parses such an element back into a Brush. Colors are stored as
 * a "#RRGGBB" string plus a hex transparency, which is 0xFF minus alpha.
 */
package com.dallero.blackboard.sync.inking

import com.dallero.blackboard.sync.rendering.LineWidthSettings

import org.w3c.dom.Document
import org.w3c.dom.Node

abstract class BrushManager {
    protected abstract val nodeContext: Document
    protected abstract fun onBrushCreated(brush: Node)
    /**
     * Counter for getNextBrushId; each call uses the value and then increments it, so 0 yields
     * "br0", the same as Brush.DEFAULT_ID.
     */
    protected var brushIdIndex = 0

    /**
     * Keyed by color, size and lineWidth, so a fixed-width and a variable-width brush never share an id.
     */
    private val brushesByColor = mutableMapOf<Triple<Int, Float, LineWidthSettings?>, String>()
    private val brushesById = mutableMapOf<String, Brush>()

    fun brushesById() = brushesById

    private fun getNextBrushId() = String.format("br%d", brushIdIndex++)

    /**
     * Splits ARGB into RGB hex and transparency; for example 0x80FF0000 gives ("#FF0000", "7f"),
     * because 0xFF - 0x80 = 0x7F.
     */
    protected fun toHexAlpha(color: Int): Pair<String, String> {
        val c = 0xFFFFFF and color
        val hex = String.format("#%06X", c)
        // alpha has to be done separately since the 0xFFFFFF mask drops the first 2 digits of the hex val
        val alpha = 0xFF - ((color shr 24) and 0xFF)
        return Pair(hex, Integer.toHexString(alpha))
    }

    /**
     * Reverses toHexAlpha: "#FF0000" with "7f" gives alpha 0xFF - 0x7F = 0x80, so 0x80FF0000; a
     * leading '#' is dropped from either input, and non-hex text makes parseInt throw.
     */
    protected fun toColorInt(hex: String, alpha: String): Int {
        val h = hex.substringAfter('#')
        val a = alpha.substringAfter('#')
        val c = Integer.parseInt(h, 16)
        val vAlpha = 0xFF - Integer.parseInt(a, 16)
        return (vAlpha shl 24) or c
    }

    private fun Document.brushProperty(name: String, value: String, units: String? = null): Node {
        val xml = createElement("inkml:brushProperty")
        xml.setAttribute("name", name)
        xml.setAttribute("value", value)
        units?.let { xml.setAttribute("units", units) }
        return xml
    }

    /**
     * Width and height are both written from mmSize, and the optional line-width element is
     * appended last; the brush is registered before onBrushCreated receives the element.
     */
    private fun createNewBrush(id: String, br: Brush) {
        val w = nodeContext.brushProperty("width", br.mmSize().toString(), "mm")
        val h = nodeContext.brushProperty("height", br.mmSize().toString(), "mm")
        val fitToCurve = nodeContext.brushProperty("fitToCurve", "true")

        val (color, alpha) = toHexAlpha(br.color)
        val inkmlColor = nodeContext.brushProperty("color", color)
        val transparency = nodeContext.brushProperty("transparency", alpha)

        val xml = nodeContext.createElement("inkml:brush")
        xml.setAttribute("xml:id", id)
        xml.appendChild(w)
        xml.appendChild(h)
        xml.appendChild(fitToCurve)
        xml.appendChild(inkmlColor)
        xml.appendChild(transparency)

        br.lineWidth?.let {
            xml.appendChild(it.toXml(nodeContext))
        }

        addBrush(id, br)

        onBrushCreated(xml)
    }

    /**
     * Returns null when xml:id is absent; a missing color, transparency or width falls back to
     * "#000000", "0" and "1.0", which gives opaque black at size 1. Height is not read.
     */
    fun getBrushFromNode(n: Node): Pair<String, Brush>? {
        val id = n.attrValue("xml:id") ?: return null
        val color =  n.childNodes.toList().findNodeWithAttr("name", "color")?.attrValue("value") ?: "#000000"
        val alpha = n.childNodes.toList().findNodeWithAttr("name", "transparency")?.attrValue("value") ?: "0"
        val vColor = toColorInt(color, alpha)
        val width = n.childNodes.toList().findNodeWithAttr("name", "width")?.attrValue("value") ?: "1.0"
        val vWidth = width.toFloat()
        val lineWidth = LineWidthXml.lineWidthFrom(n.childNodes.toList().filter { it.nodeName == "inkml:annotation" }.firstOrNull())
        return id to Brush(vColor, vWidth, lineWidth)
    }

    protected fun addBrush(id: String, br: Brush) {
        brushesById[id] = br
        // A later brush with the same color, size and lineWidth replaces the id this key maps to.
        brushesByColor[Triple(br.color, br.mmSize(), br.lineWidth)] = id
    }

    fun lookUpBrush(id: String) = brushesById[id]
    /**
     * Creates a brush only when no brush with the same color, size and lineWidth exists, so
     * onBrushCreated runs once per distinct key and a reused brush triggers no call.
     */
    fun getOrCreateBrush(br: Brush): String {
        val existing = brushesByColor[Triple(br.color, br.mmSize(), br.lineWidth)]
        if (existing == null) {
            var newId = getNextBrushId()
            // skip ids that are already taken
            while (brushesById.containsKey(newId)) newId = getNextBrushId()
            brushesByColor[Triple(br.color, br.mmSize(), br.lineWidth)] = newId
            createNewBrush(newId, br)
            return newId
        }
        return existing
    }
}
