package com.transsion.soundrecorder.utils

import java.io.File

/** Paths of the files the AI summary of a recording makes (FilePaths holds the speech ones). */
object FileUtils {
    /** The compressed copy sent for recognition, in the cache's compress folder; hidden names start with '.'. */
    fun getCompressedPath(path: String, hidden: Boolean): String {
        val name = File(path).nameWithoutExtension
        // The compress dir is joined with no separator, so it must end with one. Only the last
        // extension is dropped: "/a/rec.m4a" with hidden gives that dir plus ".rec_excerpt.amr".
        return FilePaths.getCompressDir() + (if (hidden) "." else "") + name + "_excerpt.amr"
    }

    /** The recording's path once renamed to title (same folder and extension). */
    fun getRenamePath(path: String, title: String): String {
        val file = File(path)
        // A path without an extension gets none: "/a/rec" with title "x" gives "/a/x", while
        // "/a/rec.m4a" gives "/a/x.m4a".
        val ext = if (file.extension.isEmpty()) "" else "." + file.extension
        return File(file.parentFile, title + ext).absolutePath
    }

    /** The summary file handed to the notes app, beside the recording so that it can read it. */
    fun getJsonTxtPath(path: String, language: String, hidden: Boolean): String {
        val file = File(path)
        // "/a/rec.m4a" with "en", not hidden, gives "/a/rec_en_summary.txt".
        return File(file.parentFile, (if (hidden) "." else "") + file.nameWithoutExtension + "_" + language + "_summary.txt").absolutePath
    }
}
