// Stand-in for XmlToJson (fr.arnaudguyon.xmltojsonlib), not the real library.
// Converts XML, read with a namespace-aware XmlPullParser (names without their prefixes, no xmlns
// attributes), to an org.json JSONObject holding the root element under its name. An element
// with neither attributes nor child elements becomes its text (a string); any other element
// becomes an object with its attributes and child elements as members (text, if any, goes under
// "content"). Sibling elements with the same name become a JSONArray. All values are strings.
// Malformed XML gives a null JSONObject.
package fr.arnaudguyon.xmltojsonlib

import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.StringReader

class XmlToJson private constructor(private val json: JSONObject?) {

    class Builder(private val xml: String) {
        fun build(): XmlToJson = XmlToJson(
            try {
                convert(xml)
            } catch (e: Exception) {
                null
            }
        )
    }

    fun toJson(): JSONObject? = json

    override fun toString(): String = json?.toString() ?: ""

    private companion object {
        const val CONTENT = "content"

        fun convert(xml: String): JSONObject {
            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = true
            val parser = factory.newPullParser()
            parser.setInput(StringReader(xml))
            while (parser.next() != XmlPullParser.START_TAG) {
                if (parser.eventType == XmlPullParser.END_DOCUMENT) {
                    throw IllegalArgumentException("No root element")
                }
            }
            val name = parser.name
            return JSONObject().put(name, readElement(parser))
        }

        /** Reads the element the parser is on (at its START_TAG) up to its END_TAG. */
        fun readElement(parser: XmlPullParser): Any {
            val element = JSONObject()
            for (i in 0 until parser.attributeCount) {
                element.put(parser.getAttributeName(i), parser.getAttributeValue(i))
            }
            val text = StringBuilder()
            var hasChildren = false
            while (true) {
                when (parser.next()) {
                    XmlPullParser.START_TAG -> {
                        hasChildren = true
                        val name = parser.name
                        val child = readElement(parser)
                        when (val existing = element.opt(name)) {
                            null -> element.put(name, child)
                            is JSONArray -> existing.put(child)
                            else -> element.put(name, JSONArray().put(existing).put(child))
                        }
                    }
                    XmlPullParser.TEXT, XmlPullParser.CDSECT -> text.append(parser.text)
                    XmlPullParser.END_TAG -> break
                    XmlPullParser.END_DOCUMENT -> throw IllegalArgumentException("Unclosed element")
                }
            }
            if (!hasChildren && element.length() == 0) {
                return if (text.isBlank()) "" else text.toString()
            }
            if (text.isNotBlank()) element.put(CONTENT, text.toString().trim())
            return element
        }
    }
}
