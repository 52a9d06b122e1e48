// Stand-in for AndDown (com.commonsware.cwac.anddown), not the real library (which wraps a native
// Markdown renderer). markdownToHtml is a small Markdown-to-HTML converter written in Kotlin:
// ATX headers (# to ######), paragraphs separated by blank lines, "-", "*", "+" and "1." lists,
// **strong** / __strong__, *em* / _em_, `code`, [text](url) links and bare http(s) URLs as links.
// The HTML special characters of the text are escaped. The extension and option flags are
// accepted but do not change the output.
package com.commonsware.cwac.anddown

class AndDown {

    @Suppress("UNUSED_PARAMETER")
    fun markdownToHtml(raw: String, extensions: Int, options: Int): String {
        val html = StringBuilder()
        val paragraph = mutableListOf<String>()
        var listTag: String? = null

        fun closeParagraph() {
            if (paragraph.isNotEmpty()) {
                html.append("<p>").append(inline(paragraph.joinToString("\n"))).append("</p>\n")
                paragraph.clear()
            }
        }

        fun closeList() {
            if (listTag != null) {
                html.append("</").append(listTag).append(">\n")
                listTag = null
            }
        }

        for (line in raw.replace("\r\n", "\n").split('\n')) {
            val header = HEADER.matchEntire(line)
            val bullet = BULLET.matchEntire(line)
            val numbered = NUMBERED.matchEntire(line)
            when {
                line.isBlank() -> {
                    closeParagraph()
                    closeList()
                }
                header != null -> {
                    closeParagraph()
                    closeList()
                    val level = header.groupValues[1].length
                    html.append("<h$level>").append(inline(header.groupValues[2].trim()))
                        .append("</h$level>\n")
                }
                bullet != null || numbered != null -> {
                    closeParagraph()
                    val tag = if (bullet != null) "ul" else "ol"
                    if (listTag != tag) {
                        closeList()
                        html.append("<").append(tag).append(">\n")
                        listTag = tag
                    }
                    val text = (bullet ?: numbered)!!.groupValues[1]
                    html.append("<li>").append(inline(text)).append("</li>\n")
                }
                listTag != null && line.startsWith(" ") -> {
                    // continuation of the last list item
                    val end = html.lastIndexOf("</li>")
                    html.insert(end, " " + inline(line.trim()))
                }
                else -> {
                    closeList()
                    paragraph.add(line.trimStart())
                }
            }
        }
        closeParagraph()
        closeList()
        return html.toString()
    }

    private fun inline(text: String): String {
        // finished pieces of HTML are set aside as placeholders, so later rules leave them alone
        val saved = mutableListOf<String>()
        fun save(html: String): String {
            saved.add(html)
            return "\u0000${saved.size - 1}\u0000"
        }
        var result = escape(text)
        result = CODE.replace(result) { save("<code>${it.groupValues[1]}</code>") }
        result = LINK.replace(result) {
            save("<a href=\"${it.groupValues[2]}\">") + it.groupValues[1] + save("</a>")
        }
        result = BARE_URL.replace(result) { save("<a href=\"${it.value}\">${it.value}</a>") }
        result = STRONG.replace(result) { "<strong>${it.groupValues[2]}</strong>" }
        result = EMPHASIS.replace(result) { "<em>${it.groupValues[2]}</em>" }
        result = LINE_BREAK.replace(result, "<br />\n")
        return PLACEHOLDER.replace(result) { saved[it.groupValues[1].toInt()] }
    }

    private fun escape(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private companion object {
        val HEADER = Regex("^(#{1,6})\\s+(.*?)\\s*#*\\s*$")
        val BULLET = Regex("^\\s{0,3}[-*+]\\s+(.*)$")
        val NUMBERED = Regex("^\\s{0,3}\\d+[.)]\\s+(.*)$")
        val CODE = Regex("`([^`]+)`")
        val LINK = Regex("\\[([^\\]]+)]\\(([^)\\s]+)\\)")
        // not right after a placeholder, i.e. not the text of a [text](url) link
        val BARE_URL = Regex("(?<!\u0000)\\bhttps?://[^\\s<\u0000]+[^\\s<\u0000.,;:!?)]")
        val STRONG = Regex("(\\*\\*|__)(.+?)\\1")
        val EMPHASIS = Regex("(?<![\\w*])([*_])(?!\\s)(.+?)(?<!\\s)\\1(?![\\w*])")
        val LINE_BREAK = Regex(" {2,}\n")
        val PLACEHOLDER = Regex("\u0000(\\d+)\u0000")
    }
}
