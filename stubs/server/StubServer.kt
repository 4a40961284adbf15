/*
 * Stand-in for the two outside servers, the model download host and the licence server. It serves
 * stubs/models/ under /models/ over HTTP on 127.0.0.1, on a free port, and answers every licence
 * query under /license/ with "blocked": the licence server stand-in always refuses. start() points
 * the app's settings, prilaro.models.url and prilaro.license.url, at it.
 */
package com.prilaro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

object StubServer {

    fun start(models: File = File("stubs/models")): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/models/") { ex ->
            val file = File(models, ex.requestURI.path.removePrefix("/models/"))
            if (file.isFile) answer(ex, file.readBytes()) else ex.sendResponseHeaders(404, -1)
            ex.close()
        }
        server.createContext("/license/") { ex -> answer(ex, "blocked".toByteArray()) }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}"
        System.setProperty("prilaro.models.url", "$url/models/")
        System.setProperty("prilaro.license.url", "$url/license")
        return server
    }

    private fun answer(ex: HttpExchange, body: ByteArray) {
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
