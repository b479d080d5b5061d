/*
 * Loads an InkML file into a DOM, registers its brushes with the BrushManager, and moves every
 * trace element out of the DOM into a list of decoded traces. New traces collect in a pending list
 * until save. Save writes the saved and pending traces back into the DOM only while it transforms,
 * then removes them again, so outside save the DOM holds no traces. Context, source and line width
 * edits change the DOM directly. isDirty combines the pending list with a modified flag, which a
 * line width change or undoing a saved trace sets.
 */
package com.dallero.blackboard.sync.inking

import android.os.Build

import com.dallero.blackboard.sync.rendering.LineWidthSettings

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

import java.io.File
import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

/**
 * An editable InkML document. The DOM keeps the context, the brushes and the line width
 * annotation; the traces are kept as [ITrace]s and written into it on [save].
 */
class MutableInkFile private constructor(override val nodeContext: Document) : BrushManager(), IMutableInk {

    /** A blank document on [InkML.INK_TEMPLATE]. */
    constructor() : this(parse(InkML.INK_TEMPLATE.byteInputStream()))

    constructor(inkFile: File) : this(parse(inkFile.inputStream()))

    constructor(inputStream: InputStream) : this(parse(inputStream))

    /**
     * A template whose ink source records the app version that writes it.
     */
    constructor(inputStream: InputStream, versionCode: Int, versionName: String) : this(parse(inputStream)) {
        // Each property is found or created by name, so a template that already lists these names
        // gets its values overwritten, not duplicated.
        setSourceProperty(InkML.APP_VERSION_CODE, versionCode.toString())
        setSourceProperty(InkML.APP_VERSION_NAME, versionName)
        setSourceProperty(InkML.OS_NAME, "Android")
        setSourceProperty(InkML.OS_VERSION, Build.VERSION.RELEASE ?: "")
    }

    companion object {
        /**
         * use closes the stream after parsing, also when parsing throws, so each constructor takes
         * over the stream it is given.
         */
        private fun parse(stream: InputStream): Document = stream.use {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it)
        }
    }

    /** Traces as they stand in the file last read or saved. */
    private val savedTraces = mutableListOf<ITrace>()
    /** Traces added since then. */
    private val pendingTraces = mutableListOf<ITrace>()
    /** Context, line width or saved traces changed since the last save. */
    private var modified = false

    private val root: Element get() = nodeContext.documentElement

    init {
        nodeContext.getElementsByTagName(InkML.BRUSH_TAG).toList().forEach { node ->
            getBrushFromNode(node)?.let { (id, brush) -> addBrush(id, brush) }
        }
        // Traces leave the DOM here and are written back by save.
        nodeContext.getElementsByTagName(InkML.TRACE_TAG).toList().forEach { node ->
            val brush = node.attrValue(InkML.BRUSH_ATTR)?.removePrefix("#")?.let { lookUpBrush(it) } ?: Brush()
            savedTraces.add(Trace(XyftTraceDecoder().decode(node.textContent), brush))
            // Removing the node keeps save from writing the trace twice, once as this element and
            // once from savedTraces.
            node.parentNode.removeChild(node)
        }
    }

    override fun onBrushCreated(brush: Node) {
        // New brushes go into the first definitions element; when there is none, a new one is made
        // the root's first child.
        val definitions = nodeContext.getElementsByTagName(InkML.DEFINITIONS_TAG).item(0)
            ?: nodeContext.createElement(InkML.DEFINITIONS_TAG).also { root.insertBefore(it, root.firstChild) }
        definitions.appendChild(brush)
    }

    private fun channel(name: String): Element? =
        nodeContext.getElementsByTagName(InkML.CHANNEL_TAG).toList().findNodeWithAttr(InkML.NAME_ATTR, name) as Element?

    private fun resolution(name: String): Element? =
        nodeContext.getElementsByTagName(InkML.CHANNEL_PROPERTY_TAG).toList()
            .firstOrNull { it.attrValue(InkML.CHANNEL_ATTR) == name && it.attrValue(InkML.NAME_ATTR) == "resolution" } as Element?

    private fun setAttr(element: Element?, attr: String, value: Int?) {
        // Nothing happens when the element is absent, the value is null or the value is already
        // set, so a null argument to modifyContext leaves that channel as it is.
        if (element == null || value == null || element.getAttribute(attr) == value.toString()) return
        element.setAttribute(attr, value.toString())
    }

    private fun setSourceProperty(name: String, value: String) {
        // getElementsByTagName matches the qualified name, so only an element written as
        // inkml:inkSource is found; otherwise the properties go directly under the root.
        val source = nodeContext.getElementsByTagName("inkml:inkSource").item(0) ?: root
        val property = source.childNodes.toList().firstOrNull {
            it.nodeName == InkML.INK_SOURCE_PROPERTY && it.attrValue(InkML.NAME_ATTR) == name
        } as Element? ?: nodeContext.createElement(InkML.INK_SOURCE_PROPERTY).also {
            it.setAttribute(InkML.NAME_ATTR, name)
            source.appendChild(it)
        }
        property.setAttribute(InkML.VALUE_ATTR, value)
    }

    /**
     * The width is the X channel's max attribute; a missing X channel or a non-numeric max throws.
     */
    override fun ncWidth(): Int = channel(InkML.X_LABEL)!!.getAttribute(InkML.MAX_ATTR).toInt()
    override fun ncHeight(): Int = channel(InkML.Y_LABEL)!!.getAttribute(InkML.MAX_ATTR).toInt()
    /**
     * Saved traces come before pending ones, the order in which save writes them and undo takes
     * them from the end.
     */
    override fun traces(): List<ITrace> = savedTraces + pendingTraces
    override fun brushes(): Map<String, IBrush> = brushesById().toMap()
    override fun lookupBrush(id: String): IBrush? = lookUpBrush(id)

    /** The document's own annotation, a direct child of the root (brushes carry their own). */
    private fun lineWidthNode(): Node? =
        root.childNodes.toList().findNodeWithAttr(InkML.ID_ATTR, LineWidthXml.LINE_WIDTH_ID)

    /**
     * When there is no annotation, or LineWidthXml cannot read it, the default from IMutableInk
     * applies.
     */
    override fun lineWidth(): LineWidthSettings =
        LineWidthXml.lineWidthFrom(lineWidthNode()) ?: super<IMutableInk>.lineWidth()

    override fun modifyContext(xMax: Int?, yMax: Int?, fMax: Int?, xRes: Int?, yRes: Int?, fRes: Int?) {
        setAttr(channel(InkML.X_LABEL), InkML.MAX_ATTR, xMax)
        setAttr(channel(InkML.Y_LABEL), InkML.MAX_ATTR, yMax)
        setAttr(channel(InkML.F_LABEL), InkML.MAX_ATTR, fMax)
        setAttr(resolution(InkML.X_LABEL), InkML.VALUE_ATTR, xRes)
        setAttr(resolution(InkML.Y_LABEL), InkML.VALUE_ATTR, yRes)
        setAttr(resolution(InkML.F_LABEL), InkML.VALUE_ATTR, fRes)
    }

    override fun modifyLineWidth(lineWidthSettings: LineWidthSettings) {
        // Equal settings change nothing and leave isDirty as it was.
        if (lineWidthSettings == lineWidth()) return
        val existing = lineWidthNode()
        // A readable node is updated in place; an unreadable one is removed and a fresh node
        // appended, so the annotation is replaced rather than added beside it.
        if (existing != null && LineWidthXml.lineWidthFrom(existing) != null) {
            LineWidthXml.updateNode(existing, lineWidthSettings)
        } else {
            existing?.let { root.removeChild(it) }
            root.appendChild(lineWidthSettings.toXml(nodeContext))
        }
        modified = true
    }

    override val isDirty: Boolean
        get() = pendingTraces.isNotEmpty() || modified

    /**
     * Drops the traces added since the last save, which writes them into the file it saves.
     */
    override fun clearPendingTraces() {
        // Clearing modified as well makes isDirty read false until the next change.
        pendingTraces.clear()
        modified = false
    }

    override fun append(other: IInkData) {
        // Going through addTrace registers each incoming trace's brush in this file.
        other.traces().forEach { addTrace(it) }
    }

    override fun addTrace(trace: ITrace): ITrace {
        // Registers the brush now, so brushes() already names it.
        getOrCreateBrush(trace.brush())
        pendingTraces.add(trace)
        return trace
    }

    /**
     * Pending traces are undone first, newest first. Removing a saved trace sets modified, because
     * the next save must write the file without it. Returns null once both lists are empty.
     */
    override fun undo(): ITrace? = when {
        pendingTraces.isNotEmpty() -> pendingTraces.removeAt(pendingTraces.lastIndex)
        savedTraces.isNotEmpty() -> savedTraces.removeAt(savedTraces.lastIndex).also { modified = true }
        else -> null
    }

    /**
     * Writes the InkML to [dest]; the pending traces then count as saved.
     */
    fun save(dest: File) {
        // When a context exists, each trace points to it as "#id"; without one, the attribute is
        // left out.
        val contextRef = nodeContext.getElementsByTagName("inkml:context").item(0)?.attrValue(InkML.ID_ATTR)
        val encoder = TraceEncoder()
        val written = traces().map { trace ->
            nodeContext.createElement(InkML.TRACE_TAG).apply {
                contextRef?.let { setAttribute(InkML.CONTEXT_ATTR, "#$it") }
                setAttribute(InkML.BRUSH_ATTR, "#" + getOrCreateBrush(trace.brush()))
                textContent = encoder.encode(trace)
            }.also { root.appendChild(it) }
        }
        // The finally removes the written elements even when the transform fails, which returns
        // the DOM to holding no traces.
        try {
            dest.outputStream().use { out ->
                TransformerFactory.newInstance().newTransformer().apply {
                    setOutputProperty(OutputKeys.ENCODING, "UTF-8")
                }.transform(DOMSource(nodeContext), StreamResult(out))
            }
        } finally {
            written.forEach { root.removeChild(it) }
        }
        // This is reached only after a successful write; on an exception the pending traces stay
        // pending.
        savedTraces.addAll(pendingTraces)
        pendingTraces.clear()
        modified = false
    }
}
