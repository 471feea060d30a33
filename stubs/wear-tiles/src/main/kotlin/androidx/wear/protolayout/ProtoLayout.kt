// Stand-in for androidx.wear.protolayout:protolayout (not served): the layout, action, modifier and
// resource builders the watch app's tile uses. Each built object keeps what it was given; the
// renderer that draws them on a watch is not rebuilt.
package androidx.wear.protolayout

/**
 * Each builder here holds its setters' values in private fields, and build() passes them to a
 * constructor that only stores them. Column and Box copy their child lists, so a later addContent
 * on the builder does not change an element already built. Nothing is checked or encoded on the
 * way, so a built tree can be read back field by field.
 */
object TimelineBuilders {
    class Timeline(val layout: LayoutElementBuilders.LayoutElement) {
        companion object {
            /**
             * In this stub the timeline holds the layout element directly. In the library,
             * fromLayoutElement wraps the element in a single timeline entry with no validity
             * period, and the layout is reached through the timeline's entries.
             */
            fun fromLayoutElement(layout: LayoutElementBuilders.LayoutElement) = Timeline(layout)
        }
    }
}

object ColorBuilders {
    class ColorProp(val argb: Int)

    fun argb(argb: Int) = ColorProp(argb)
}

object DimensionBuilders {
    interface Dimension
    class DpProp(val value: Float) : Dimension
    class SpProp(val value: Float)
    object ExpandedDimensionProp : Dimension

    fun dp(value: Float) = DpProp(value)
    fun sp(value: Float) = SpProp(value)
    fun expand() = ExpandedDimensionProp
}

object ActionBuilders {
    interface Action
    interface AndroidExtra
    class AndroidBooleanExtra(val value: Boolean) : AndroidExtra {
        class Builder {
            private var value = false
            fun setValue(value: Boolean) = apply { this.value = value }
            fun build() = AndroidBooleanExtra(value)
        }
    }

    class AndroidActivity(val packageName: String, val className: String, val keyToExtraMapping: Map<String, AndroidExtra>) {
        class Builder {
            private var packageName = ""
            private var className = ""
            private val extras = LinkedHashMap<String, AndroidExtra>()
            fun setPackageName(name: String) = apply { packageName = name }
            fun setClassName(name: String) = apply { className = name }
            fun addKeyToExtraMapping(key: String, extra: AndroidExtra) = apply { extras[key] = extra }
            fun build() = AndroidActivity(packageName, className, extras)
        }
    }

    class LaunchAction(val androidActivity: AndroidActivity?) : Action {
        class Builder {
            private var activity: AndroidActivity? = null
            fun setAndroidActivity(activity: AndroidActivity) = apply { this.activity = activity }
            fun build() = LaunchAction(activity)
        }
    }
}

object ModifiersBuilders {
    class Clickable(val id: String, val onClick: ActionBuilders.Action?) {
        class Builder {
            private var id = ""
            private var onClick: ActionBuilders.Action? = null
            fun setId(id: String) = apply { this.id = id }
            fun setOnClick(action: ActionBuilders.Action) = apply { onClick = action }
            fun build() = Clickable(id, onClick)
        }
    }

    class Semantics(val contentDescription: String) {
        class Builder {
            private var description = ""
            fun setContentDescription(description: String) = apply { this.description = description }
            fun build() = Semantics(description)
        }
    }

    /**
     * In this stub, Modifiers carries only clickable and semantics. The library's Modifiers
     * builder can also set padding, background and border.
     */
    class Modifiers(val clickable: Clickable?, val semantics: Semantics?) {
        class Builder {
            private var clickable: Clickable? = null
            private var semantics: Semantics? = null
            fun setClickable(clickable: Clickable) = apply { this.clickable = clickable }
            fun setSemantics(semantics: Semantics) = apply { this.semantics = semantics }
            fun build() = Modifiers(clickable, semantics)
        }
    }
}

object LayoutElementBuilders {
    const val HORIZONTAL_ALIGN_CENTER = 2
    const val VERTICAL_ALIGN_CENTER = 2
    const val FONT_WEIGHT_NORMAL = 400
    const val FONT_WEIGHT_BOLD = 700
    const val CONTENT_SCALE_MODE_FIT = 1

    interface LayoutElement

    class FontStyle(val size: DimensionBuilders.SpProp?, val color: ColorBuilders.ColorProp?, val weight: Int) {
        class Builder {
            private var size: DimensionBuilders.SpProp? = null
            private var color: ColorBuilders.ColorProp? = null
            private var weight = FONT_WEIGHT_NORMAL
            fun setSize(size: DimensionBuilders.SpProp) = apply { this.size = size }
            fun setColor(color: ColorBuilders.ColorProp) = apply { this.color = color }
            fun setWeight(weight: Int) = apply { this.weight = weight }
            fun build() = FontStyle(size, color, weight)
        }
    }

    class Text(val text: String, val maxLines: Int, val fontStyle: FontStyle?) : LayoutElement {
        class Builder {
            private var text = ""
            private var maxLines = 1
            private var fontStyle: FontStyle? = null
            fun setText(text: String) = apply { this.text = text }
            fun setMaxLines(lines: Int) = apply { maxLines = lines }
            fun setFontStyle(style: FontStyle) = apply { fontStyle = style }
            fun build() = Text(text, maxLines, fontStyle)
        }
    }

    class Spacer(val height: DimensionBuilders.Dimension?) : LayoutElement {
        class Builder {
            private var height: DimensionBuilders.Dimension? = null
            fun setHeight(height: DimensionBuilders.Dimension) = apply { this.height = height }
            fun build() = Spacer(height)
        }
    }

    class Image(
        val resourceId: String, val width: DimensionBuilders.Dimension?, val height: DimensionBuilders.Dimension?, val contentScaleMode: Int,
    ) : LayoutElement {
        class Builder {
            private var id = ""
            private var width: DimensionBuilders.Dimension? = null
            private var height: DimensionBuilders.Dimension? = null
            private var scale = CONTENT_SCALE_MODE_FIT
            fun setResourceId(id: String) = apply { this.id = id }
            fun setWidth(width: DimensionBuilders.Dimension) = apply { this.width = width }
            fun setHeight(height: DimensionBuilders.Dimension) = apply { this.height = height }
            fun setContentScaleMode(mode: Int) = apply { scale = mode }
            fun build() = Image(id, width, height, scale)
        }
    }

    class Column(val horizontalAlignment: Int, val contents: List<LayoutElement>) : LayoutElement {
        class Builder {
            private var alignment = HORIZONTAL_ALIGN_CENTER
            private val contents = mutableListOf<LayoutElement>()
            fun setHorizontalAlignment(alignment: Int) = apply { this.alignment = alignment }
            fun addContent(element: LayoutElement) = apply { contents += element }
            fun build() = Column(alignment, contents.toList())
        }
    }

    class Box(
        val width: DimensionBuilders.Dimension?, val height: DimensionBuilders.Dimension?, val horizontalAlignment: Int,
        val verticalAlignment: Int, val modifiers: ModifiersBuilders.Modifiers?, val contents: List<LayoutElement>,
    ) : LayoutElement {
        class Builder {
            private var width: DimensionBuilders.Dimension? = null
            private var height: DimensionBuilders.Dimension? = null
            private var horizontal = HORIZONTAL_ALIGN_CENTER
            private var vertical = VERTICAL_ALIGN_CENTER
            private var modifiers: ModifiersBuilders.Modifiers? = null
            private val contents = mutableListOf<LayoutElement>()
            fun setWidth(width: DimensionBuilders.Dimension) = apply { this.width = width }
            fun setHeight(height: DimensionBuilders.Dimension) = apply { this.height = height }
            fun setHorizontalAlignment(alignment: Int) = apply { horizontal = alignment }
            fun setVerticalAlignment(alignment: Int) = apply { vertical = alignment }
            fun setModifiers(modifiers: ModifiersBuilders.Modifiers) = apply { this.modifiers = modifiers }
            fun addContent(element: LayoutElement) = apply { contents += element }
            fun build() = Box(width, height, horizontal, vertical, modifiers, contents.toList())
        }
    }
}

object ResourceBuilders {
    const val IMAGE_FORMAT_UNDEFINED = 0

    class InlineImageResource(val widthPx: Int, val heightPx: Int, val data: ByteArray, val format: Int) {
        class Builder {
            private var width = 0
            private var height = 0
            private var data = ByteArray(0)
            private var format = IMAGE_FORMAT_UNDEFINED
            fun setWidthPx(width: Int) = apply { this.width = width }
            fun setHeightPx(height: Int) = apply { this.height = height }
            fun setData(data: ByteArray) = apply { this.data = data }
            fun setFormat(format: Int) = apply { this.format = format }
            fun build() = InlineImageResource(width, height, data, format)
        }
    }

    class ImageResource(val inlineResource: InlineImageResource?) {
        class Builder {
            private var inline: InlineImageResource? = null
            fun setInlineResource(resource: InlineImageResource) = apply { inline = resource }
            fun build() = ImageResource(inline)
        }
    }

    class Resources(val version: String, val idToImageMapping: Map<String, ImageResource>) {
        class Builder {
            private var version = ""
            private val images = LinkedHashMap<String, ImageResource>()
            fun setVersion(version: String) = apply { this.version = version }
            fun addIdToImageMapping(id: String, image: ImageResource) = apply { images[id] = image }
            fun build() = Resources(version, images)
        }
    }
}
