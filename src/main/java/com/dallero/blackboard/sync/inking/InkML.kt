/*
 * Holds InkML tag, attribute and label names and a starter ink document, plus small DOM helpers.
 * toList turns a NodeList into a Kotlin list so findNodeWithAttr can scan it, and findNodeWithAttr
 * goes through attrValue and getAttr.
 */
package com.dallero.blackboard.sync.inking

import org.w3c.dom.Node
import org.w3c.dom.NodeList

object InkML {
    /**
     * Starter document with one context, ctx0, declaring integer X, Y, F and T channels; T has no
     * max, and X, Y and F carry resolution properties.
     */
    const val INK_TEMPLATE = """<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
<inkml:ink xmlns:inkml="http://www.w3.org/2003/InkML">
<inkml:definitions>
<inkml:context xml:id="ctx0">
<inkml:inkSource xml:id="inkSrc0">
<inkml:traceFormat>
<inkml:channel name="X" type="integer" min="0" max="20280" units="cm"/>
<inkml:channel name="Y" type="integer" min="0" max="13942" units="cm"/>
<inkml:channel name="F" type="integer" min="0" max="1023" units="dev"/>
<inkml:channel name="T" type="integer" min="0" units="ms"/>
</inkml:traceFormat>
<inkml:channelProperties>
<inkml:channelProperty channel="X" name="resolution" value="1000" units="1/cm"/>
<inkml:channelProperty channel="Y" name="resolution" value="1000" units="1/cm"/>
<inkml:channelProperty channel="F" name="resolution" value="0" units="1/dev"/>
</inkml:channelProperties>
</inkml:inkSource>
</inkml:context>
</inkml:definitions></inkml:ink>"""
    const val ANNOTE_TAG = "inkml:annotation"
    const val DEFINITIONS_TAG = "inkml:definitions"
    const val CONTEXT_ATTR = "contextRef"
    const val CHANNEL_TAG = "inkml:channel"
    const val INK_ROOT_TAG = "inkml:ink"
    const val INK_SOURCE_PROPERTY = "inkml:sourceProperty"
    const val CHANNEL_PROPERTY_TAG = "inkml:channelProperty"
    const val CHANNEL_ATTR = "channel"
    const val COLOR_LABEL = "color"
    const val BRUSH_TAG = "inkml:brush"
    const val BRUSH_PROPERTY_TAG = "inkml:brushProperty"
    const val NAME_ATTR = "name"
    const val VALUE_ATTR = "value"
    const val WIDTH_LABEL = "width"
    const val HEIGHT_LABEL = "height"
    const val FIT_CURVE_LABEL = "fitToCurve"
    const val APP_NAME = "appName"
    const val OS_NAME = "osName"
    const val OS_VERSION = "osVersion"
    const val APP_VERSION_CODE = "appVersionCode"
    const val APP_VERSION_NAME = "appVersionName"
    const val TRANSPARENCY_LABEL = "transparency"
    const val MAX_ATTR = "max"
    const val ID_ATTR = "xml:id"
    const val TRACE_TAG = "inkml:trace"
    const val BRUSH_ATTR = "brushRef"
    const val F_LABEL = "F"
    const val X_LABEL = "X"
    const val Y_LABEL = "Y"
    /**
     * Matches each run of non-comma characters, so a point string like "10,20,5" yields the three
     * matches 10, 20 and 5.
     */
    val POINT_REGEX = """([^,]+)""".toRegex()
    /**
     * Format string for brush ids: formatting it with 3 gives "br3".
     */
    const val BRUSH_NAME_TEMPLATE = "br%d"
    const val UNITS_ATTR = "units"
}

/**
 * Copies items 0 until length in order into a list presized to length; an empty NodeList gives an
 * empty list.
 */
internal fun NodeList.toList(): List<Node> {
    val nodes = ArrayList<Node>(length)
    for (i in 0 until length) {
            nodes.add(item(i))
    }
    return nodes
}

/**
 * Returns the first node whose attribute equals attrVal, or null; nodes lacking the attribute give
 * null there and so never match.
 */
internal fun List<Node>.findNodeWithAttr(attrName: String, attrVal: String): Node? =
        firstOrNull { it.attrValue(attrName) == attrVal }

/**
 * Returns null when the node has no attribute map or lacks the attribute.
 */
internal fun Node.getAttr(attrName: String): Node? = attributes?.getNamedItem(attrName)

/**
 * Null passes through from getAttr; otherwise the attribute node's textContent is its value.
 */
internal fun Node.attrValue(attrName: String): String? = getAttr(attrName)?.let { it.textContent }
