// Stand-in for the app's own server (not the real service): business card recognition.
// POST cards/recognize takes a raw JPEG, runs Debian's tesseract-ocr on it
// (`tesseract in.jpg stdout -l eng`) and fills a card from the text: e-mail, phone and website by
// their patterns; name, company and title from the remaining lines. The card is not saved.
package stubserver

import java.io.File
import java.util.concurrent.TimeUnit

object Recognize {
    /** The app's recognition language names to tesseract's codes. */
    private val languages = mapOf(
        "English" to "eng", "Chinese (Simplified)" to "chi_sim", "Chinese (Traditional)" to "chi_tra",
        "Japanese" to "jpn", "Korean" to "kor", "French" to "fra", "Spanish" to "spa", "Portuguese" to "por",
        "German" to "deu", "Italian" to "ita", "Dutch" to "nld", "Russian" to "rus", "Swedish" to "swe",
        "Finnish" to "fin", "Danish" to "dan", "Norwegian" to "nor", "Hungarian" to "hun",
    )

    fun routes(r: Router) {
        // OCR takes a while: only the caller check runs under the Store lock
        r.on("POST", "cards/recognize", locked = false) { call ->
            synchronized(Store) { call.user() }
            val image = call.image()
            val text = ocr(image, Http.parseNames(call.query["languages"]))
            Http.log("recognized text:\n$text")
            json(ApiServerBCRResult(imageRotation = 0, card = parse(text)))
        }
    }

    private val installed: Set<String> by lazy {
        runCatching {
            val p = ProcessBuilder("tesseract", "--list-langs").redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            p.waitFor(30, TimeUnit.SECONDS)
            out.lines().drop(1).map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        }.getOrDefault(emptySet())
    }

    fun ocr(jpeg: ByteArray, names: List<String>): String {
        val langs = names.mapNotNull { languages[it] }.filter { it in installed }.ifEmpty { listOf("eng") }
        val file = File.createTempFile("stub-recognize", ".jpg")
        try {
            file.writeBytes(jpeg)
            val p = try {
                ProcessBuilder("tesseract", file.absolutePath, "stdout", "-l", langs.joinToString("+"))
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            } catch (e: java.io.IOException) {
                throw HttpError(503, "tesseract is not installed (apt-get install tesseract-ocr)")
            }
            val text = p.inputStream.bufferedReader().readText()
            if (!p.waitFor(120, TimeUnit.SECONDS)) { p.destroyForcibly(); throw HttpError(503, "tesseract took too long") }
            if (p.exitValue() != 0) badRequest("tesseract could not read the image")
            return text
        } finally {
            file.delete()
        }
    }

    private val email = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""")
    private val phone = Regex("""\+?\(?\d[\d ()./-]{5,}\d""")
    private val web = Regex("""(?i)^(?:(?:web|website|site|url|w)\s*:\s*)?((?:https?://)?(?:www\.)?[a-z0-9-]+(?:\.[a-z0-9-]+)*\.[a-z]{2,}(?:/\S*)?)$""")
    private val titleWords = Regex(
        """(?i)\b(manager|director|engineer|developer|designer|ceo|cto|cfo|coo|president|officer|head|lead|founder|partner|""" +
            """consultant|specialist|analyst|assistant|vp|chief|sales|marketing|architect|advisor|owner|administrator|representative|""" +
            """coordinator|executive|scientist|professor|attorney|accountant|agent|editor|producer)\b""")
    private val companyWords = Regex(
        """(?i)\b(ltd|llc|inc|corp|corporation|gmbh|ag|sa|s\.a\.|plc|co\.|company|group|limited|llp|bv|oy|ab|studio|labs?|""" +
            """solutions|systems|technologies|consulting|partners|industries|enterprises|holdings|agency|bank)\b\.?""")
    private val nameWord = Regex("""^[A-Z][A-Za-z'’.-]*$""")

    /** Fills a card from recognized text. */
    fun parse(text: String): ApiCard {
        var mail: String? = null
        var site: String? = null
        val phones = mutableListOf<ApiPhone>()
        val rest = mutableListOf<String>()
        for (line in text.lines().map { it.trim() }.filter { it.isNotEmpty() }) {
            val m = email.find(line)
            if (m != null) { if (mail == null) mail = m.value; continue }
            val p = phone.find(line)
            if (p != null && p.value.count { it.isDigit() } >= 7) {
                phones += ApiPhone(phoneType(line), p.value.trim()); continue
            }
            val w = web.find(line)
            if (w != null) { if (site == null) site = w.groupValues[1]; continue }
            if (line.count { it.isLetterOrDigit() } >= 2) rest += line
        }
        val title = rest.firstOrNull { titleWords.containsMatchIn(it) }
        val company = rest.firstOrNull { it != title && companyWords.containsMatchIn(it) }
        val name = rest.firstOrNull { it != title && it != company && looksLikeName(it) }
            ?: rest.firstOrNull { it != title && it != company }
        val left = rest.filter { it != title && it != company && it != name }.toMutableList()
        val finalCompany = company ?: left.removeFirstOrNull()
        val finalTitle = title ?: left.removeFirstOrNull()
        val words = name?.split(Regex("\\s+")).orEmpty()
        return ApiCard(
            firstName = words.firstOrNull(),
            middleName = if (words.size > 2) words.subList(1, words.size - 1).joinToString(" ") else null,
            lastName = if (words.size > 1) words.last() else null,
            companyName = finalCompany,
            title = finalTitle,
            eMail = mail,
            website = site,
            phones = phones,
            description = left.takeIf { it.isNotEmpty() }?.joinToString("\n"),
        )
    }

    private fun looksLikeName(line: String): Boolean {
        val words = line.split(Regex("\\s+"))
        return words.size in 2..4 && words.all { nameWord.matches(it) } && line.none { it.isDigit() }
    }

    private fun phoneType(line: String): String {
        val l = line.lowercase()
        return when {
            "fax" in l -> "Fax"
            "mob" in l || "cell" in l || l.startsWith("m:") || l.startsWith("m ") -> "Mobile"
            "home" in l -> "Home"
            else -> "Work"
        }
    }
}
