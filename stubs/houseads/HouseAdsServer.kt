// Stand-in (stubs/) for the house-ads server: on 127.0.0.1, it serves GET /houseads/google/<appId>
// and the thumbnails as the files at those paths under its root folder, and keeps the paths asked.
package houseads

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

class HouseAdsServer(private val root: File) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val requestedPaths: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val domain: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requestedPaths.add(path)
            val file = File(root, path)
            val body = if (file.isFile && file.canonicalPath.startsWith(root.canonicalPath)) file.readBytes() else null
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
