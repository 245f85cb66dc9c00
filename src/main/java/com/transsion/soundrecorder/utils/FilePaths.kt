/*
 * Builds paths for compressed speech files in the cache directory and for transcription text files
 * in internal storage, each named after a recording's file name. Each directory getter creates its
 * folder on demand. If that fails it returns an empty string, and the built path then has no
 * directory prefix.
 */
package com.transsion.soundrecorder.utils

import com.vellatro.soundrecorder.RecorderApplication
import java.io.File

object FilePaths {
    fun getCompressDir(): String {
        val compressPath = RecorderApplication.getAppContext().cacheDir.absolutePath + "/compress/"
        val compressFile = File(compressPath)
        return if (compressFile.exists() || compressFile.mkdir()) compressPath else ""
    }

    fun getCompressPath(srcPath: String): String {
        // index of the last '/'
        var pos1 = srcPath.length - 1
        while (pos1 >= 0) {
            if (srcPath[pos1] == '/') {
                break
            }
            pos1--
        }

        // index of the last '.'
        var pos2 = -1
        var i = srcPath.length - 1
        while (i >= 0) {
            if (srcPath[i] == '.') {
                pos2 = i
                break
            }
            i--
        }

        // Takes the name between the last '/' and the last '.', so "/rec/a.b.mp3" gives
        // "<cache>/compress/.a.b_speech.amr". srcPath must have a '.' after its last '/', or
        // subSequence gets an invalid range and throws.
        return getCompressDir() + "." + srcPath.subSequence(pos1 + 1, pos2) + "_speech.amr"
    }

    fun getTransDir(): String {
        val transPath = RecorderApplication.getAppContext().filesDir.absolutePath + "/trans/"
        val transFile = File(transPath)
        return if (transFile.exists() || transFile.mkdir()) transPath else ""
    }

    fun getTransPath(srcPath: String, language: String): String {
        // index of the last '/'
        var pos1 = srcPath.length - 1
        while (pos1 >= 0) {
            if (srcPath[pos1] == '/') {
                break
            }
            pos1--
        }

        // index of the last '.'
        var pos2 = -1
        var i = srcPath.length - 1
        while (i >= 0) {
            if (srcPath[i] == '.') {
                pos2 = i
                break
            }
            i--
        }
        // For "/rec/memo.m4a" and "en" this gives "<files>/trans/memo_en_trans.txt", with no
        // leading dot, unlike the name getCompressPath builds.
        return getTransDir() + srcPath.subSequence(pos1 + 1, pos2) + "_" + language + "_trans.txt"
    }
}
