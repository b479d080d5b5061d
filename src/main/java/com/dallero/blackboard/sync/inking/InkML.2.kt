package com.dallero.blackboard.sync.inking

import org.w3c.dom.Node
import org.w3c.dom.NodeList

/**
 * Copies the NodeList so collection operations can be used on it.
 */
internal fun NodeList.toList(): List<Node> {
    val nodes = ArrayList<Node>(length)
    for (i in 0 until length) {
            nodes.add(item(i))
    }
    return nodes
}

/**
 * Non-element nodes have no attributes and never match.
 */
internal fun List<Node>.findNodeWithAttr(attrName: String, attrVal: String): Node? =
        firstOrNull { it.attrValue(attrName) == attrVal }

internal fun Node.getAttr(attrName: String): Node? = attributes?.getNamedItem(attrName)

internal fun Node.attrValue(attrName: String): String? = getAttr(attrName)?.let { it.textContent }
