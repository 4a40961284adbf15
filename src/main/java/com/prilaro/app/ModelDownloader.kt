/*
 * Fetches ModelCatalog entries over HTTP into the models folder, off the main thread. A download
 * lands under a ".part" name and is renamed only when complete, so isReady never takes a broken
 * one; an HTTP error or a short transfer throws. Progress is reported as (index, total, name,
 * fraction) while the bytes arrive.
 */
package com.prilaro.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream

class ModelDownloader(private val baseDir: File) {

    fun isReady(file: ModelCatalog.File): Boolean = File(baseDir, file.path).exists()

    suspend fun downloadAll(files: List<ModelCatalog.File>, progress: (Int, Int, String, Float) -> Unit) =
        withContext(Dispatchers.IO) {
            files.forEachIndexed { i, f ->
                fetch(f.url, File(baseDir, f.path)) { progress(i, files.size, f.name, it) }
            }
        }

    /** Fetches the folder's archive and unpacks it into relDir, which appears only when complete. */
    suspend fun downloadDir(dir: ModelCatalog.Dir, progress: (Int, Int, String, Float) -> Unit) =
        withContext(Dispatchers.IO) {
            val zip = File(baseDir, "${dir.relDir}.zip")
            val part = File(baseDir, "${dir.relDir}.part")
            try {
                fetch(dir.url, zip) { progress(0, 1, dir.name, it) }
                part.deleteRecursively()
                ZipInputStream(zip.inputStream()).use { input ->
                    generateSequence { input.nextEntry }.filter { !it.isDirectory }.forEach { entry ->
                        val out = File(part, entry.name)
                        out.parentFile?.mkdirs()
                        out.outputStream().use { input.copyTo(it) }
                    }
                }
                if (!part.renameTo(File(baseDir, dir.relDir))) throw IOException("cannot place ${dir.relDir}")
            } finally {
                zip.delete()
                part.deleteRecursively()
            }
        }

    private fun CoroutineScope.fetch(url: String, target: File, progress: (Float) -> Unit) {
        val part = File(target.path + ".part")
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${conn.responseCode}: $url")
            val length = conn.contentLengthLong
            target.parentFile?.mkdirs()
            var done = 0L
            conn.inputStream.use { input ->
                part.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        ensureActive()
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        done += n
                        if (length > 0) progress(done.toFloat() / length)
                    }
                }
            }
            if (length > 0 && done != length) throw IOException("incomplete: $url")
            progress(1f)
            if (!part.renameTo(target)) throw IOException("cannot place $target")
        } finally {
            conn.disconnect()
            part.delete()
        }
    }
}
