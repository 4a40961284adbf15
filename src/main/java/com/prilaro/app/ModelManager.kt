/*
 * Resolves where the speech and translation model files live under the app's private storage, and
 * reports which catalog files are still missing. ensure builds one Paths record and keeps it in a
 * volatile field, so later calls return that same object whatever Context they pass. The readiness
 * checks instead ask a new ModelDownloader about ModelCatalog entries on every call.
 */
package com.prilaro.app

import android.content.Context
import java.io.File

object ModelManager {

    data class Paths(
        val asrDir: String,
        val ttsZhDir: String,
        val ttsDeDir: String,
        val ttsItDir: String,
        val ttsEnDir: String,
        val espeakDir: String,
        val translationModel: String
    )

    /**
     * Set once by ensure and never cleared. Two threads racing through ensure would build
     * identical Paths, so either result is equivalent.
     */
    @Volatile private var cached: Paths? = null

    fun baseDir(context: Context): File {
        // Creates the models directory on first use. On later calls exists() is true and mkdirs is
        // skipped.
        return File(context.filesDir, "models").apply { if (!exists()) mkdirs() }
    }

    fun downloader(context: Context) = ModelDownloader(baseDir(context))

    fun ensure(context: Context): Paths {
        // Paths only names locations. Nothing here checks that the directories or the model file
        // exist.
        cached?.let { return it }
        val base = baseDir(context)

        return Paths(
            asrDir = File(base, "asr").absolutePath,
            ttsZhDir = File(base, "tts-zh").absolutePath,
            ttsDeDir = File(base, "tts-de").absolutePath,
            ttsItDir = File(base, "tts-it").absolutePath,
            ttsEnDir = File(base, "tts-en").absolutePath,
            // espeak-ng-data is kept inside the tts-de folder.
            espeakDir = File(base, "tts-de/espeak-ng-data").absolutePath,
            translationModel = File(base, "translation/Hy-MT2-1.8B-2Bit.gguf").absolutePath
        ).also { cached = it }
    }

    fun missingCore(context: Context): List<ModelCatalog.File> {
        val dl = downloader(context)
        return ModelCatalog.core.filter { !dl.isReady(it) }
    }

    fun isEspeakReady(context: Context): Boolean {
        val dir = File(baseDir(context), ModelCatalog.espeak.relDir)
        // A directory that exists but is empty, or that listFiles cannot read (null), counts as
        // not ready.
        return dir.exists() && (dir.listFiles()?.isNotEmpty() ?: false)
    }

    fun missingLangTts(context: Context, code: String): List<ModelCatalog.File> {
        val dl = downloader(context)
        return ModelCatalog.filesForLang(code).filter { !dl.isReady(it) }
    }

    /**
     * True only when all three checks pass: core files, eSpeak data, and the TTS files for this
     * language code.
     */
    fun isReady(context: Context, code: String): Boolean =
        missingCore(context).isEmpty() && isEspeakReady(context) && missingLangTts(context, code).isEmpty()
}
