/*
 * Stand-in for an OpenAI-compatible LLM server, not a language model: no model can be had on these
 * machines. POST /v1/chat/completions answers with the fenced code blocks that the first user
 * message (the task) carries, one per turn: the first while the history has no assistant message,
 * the next after each correction, the last again once they run out. A task without a fenced block
 * gets its own text back. Every reply comes inside a ```galrevia block.
 * Start: mvn -q test-compile exec:java [-Dexec.args=PORT]   (binds 127.0.0.1, default port 11434)
 */
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets

private val FENCED_BLOCK = Regex("```[^\\n]*\\n([\\s\\S]*?)```")

/** Port 0 takes a free port; the bound one is server.address.port. */
fun startLlmStandIn(port: Int = 11434): HttpServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/") { exchange ->
        try {
            handle(exchange)
        } finally {
            exchange.close()
        }
    }
    server.start()
    return server
}

private fun handle(exchange: HttpExchange) {
    if (exchange.requestMethod != "POST" || exchange.requestURI.path != "/v1/chat/completions") {
        return send(exchange, 404, "text/plain", "Not found: ${exchange.requestMethod} ${exchange.requestURI.path}")
    }
    val request = try {
        JsonParser.parseString(String(exchange.requestBody.readBytes(), StandardCharsets.UTF_8)).asJsonObject
    } catch (e: Exception) {
        return send(exchange, 400, "text/plain", "Bad request body: ${e.message}")
    }
    val messages = request.getAsJsonArray("messages")
        ?.map { it.asJsonObject["role"]?.asString to it.asJsonObject["content"]?.asString.orEmpty() }
    val task = messages?.firstOrNull { it.first == "user" }?.second
        ?: return send(exchange, 400, "text/plain", "Bad request body: no user message")

    val answers = FENCED_BLOCK.findAll(task).map { it.groupValues[1].trim() }.toList().ifEmpty { listOf(task) }
    val turn = messages.count { it.first == "assistant" }
    val reply = "```galrevia\n${answers[minOf(turn, answers.size - 1)]}\n```"

    val message = JsonObject().apply { addProperty("role", "assistant"); addProperty("content", reply) }
    val choice = JsonObject().apply { add("message", message) }
    val response = JsonObject().apply {
        add("model", request["model"])
        add("choices", JsonArray().apply { add(choice) })
    }
    send(exchange, 200, "application/json; charset=UTF-8", response.toString())
}

private fun send(exchange: HttpExchange, status: Int, contentType: String, body: String) {
    val bytes = body.toByteArray(StandardCharsets.UTF_8)
    exchange.responseHeaders.set("Content-Type", contentType)
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
}

fun main(args: Array<String>) {
    val server = startLlmStandIn(args.firstOrNull()?.toInt() ?: 11434)
    println("LLM stand-in listening on http://127.0.0.1:${server.address.port}/v1")
}
