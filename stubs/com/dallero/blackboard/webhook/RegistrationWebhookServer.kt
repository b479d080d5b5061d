// Stand-in for the product-registration webhook (an outside server that can't be had): a small HTTP
// server on 127.0.0.1 (a free port) that records each registration GET and answers with the JSON
// status ProductRegistrationVM reads. Point the app at it with
// System.setProperty(ProductRegistrationVM.WEBHOOK_URL_PROPERTY, server.url).
package com.dallero.blackboard.webhook

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections

class RegistrationWebhookServer {
    data class Registration(val email: String, val serial: String, val country: String, val subscriber: Boolean)

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Registrations recorded so far, in arrival order. */
    val registrations: MutableList<Registration> = Collections.synchronizedList(mutableListOf())

    /** While false the hook refuses every registration (status "error") and records nothing. */
    @Volatile
    var accepting = true

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val email = query["email"].orEmpty()
            val serial = query["serial"].orEmpty()
            val status = if (accepting && email.isNotEmpty() && serial.isNotEmpty()) {
                registrations.add(Registration(email, serial, query["country"].orEmpty(), query["subscriber"] == "true"))
                "success"
            } else "error"
            val body = "{\"status\":\"$status\"}".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    fun start(): RegistrationWebhookServer = apply { server.start() }

    fun stop() = server.stop(0)
}
