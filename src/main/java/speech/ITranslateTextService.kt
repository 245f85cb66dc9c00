/*
 * Suspending translation of text between two language codes, returning a string.
 */
package speech

interface ITranslateTextService {
    suspend fun translate(text: String, from: String, to: String): String
}
