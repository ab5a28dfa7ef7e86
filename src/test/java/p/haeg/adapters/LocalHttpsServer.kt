/*
 * Gives tests a real TLS round trip on loopback: one PKCS12 store from the class's resources is
 * both the server's key and the trust material of a context, and that context's socket factory
 * becomes the process-wide HttpsURLConnection default. The handler records each request, then
 * replies with whatever answer returns for it. Close it, as use {} does, to restore the earlier
 * factory; nested servers must close in reverse order.
 */
package p.haeg.adapters

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

/**
 * An HTTPS server on a free local port with the self-signed certificate for 127.0.0.1 in
 * local-server.p12; while it runs, HTTPS connections trust that certificate. Records each request.
 */
class LocalHttpsServer(private val answer: (HttpExchange) -> Pair<Int, String>) : AutoCloseable {
    val requests = mutableListOf<Pair<String, String>>()
    /**
     * Saved before init replaces the default, so close() can put it back.
     */
    private val previous: SSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    private val server: HttpsServer

    init {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        LocalHttpsServer::class.java.getResourceAsStream("local-server.p12").use { keys.load(it, password) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
        val context = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
        // Port 0 takes a free port, which url reads back from the running server.
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(context)
        // Each entry is "METHOD URI" paired with the X-Ad-Unit header, a bar and the request body.
        server.createContext("/") { exchange ->
            requests += exchange.requestMethod + " " + exchange.requestURI to
                (exchange.requestHeaders.getFirst("X-Ad-Unit") ?: "") + "|" + exchange.requestBody.readBytes().decodeToString()
            val (code, body) = answer(exchange)
            val bytes = body.toByteArray()
            // A length of -1 means no body follows; 0 would mean chunked, so an empty reply must
            // use -1.
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
        server.start()
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
    }

    val url: String
        get() = "https://127.0.0.1:${server.address.port}"

    override fun close() {
        HttpsURLConnection.setDefaultSSLSocketFactory(previous)
        server.stop(0)
    }
}
