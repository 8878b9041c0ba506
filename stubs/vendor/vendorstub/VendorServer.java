/*
 * Stand-in for the vendor's config and log server, which can't be had here. It serves each config
 * value under /config/fastrecord/NAME from the plain file NAME in its config folder (numbers an
 * operator edits), appends every call under /log/fastrecord/ (path and query) to its log file, and
 * answers 404 to anything else. The app's URLs name www.vendor-site.example on port 80: stubs/hosts
 * points that name at this machine.
 *
 * Run: java stubs/vendor/vendorstub/VendorServer.java [configDir] [logFile] [port]
 */
package vendorstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class VendorServer {

	public static HttpServer start(final Path configDir, final Path logFile, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			if (path.startsWith("/config/fastrecord/")) {
				Path file = configDir.resolve(path.substring("/config/fastrecord/".length())).normalize();
				if (file.getParent().equals(configDir.normalize()) && Files.isRegularFile(file))
					answer(exchange, 200, Files.readAllBytes(file));
				else
					answer(exchange, 404, new byte[0]);
			} else if (path.startsWith("/log/fastrecord/")) {
				String line = path + (query == null ? "" : "?" + query) + "\n";
				synchronized (VendorServer.class) {
					Files.write(logFile, line.getBytes(StandardCharsets.UTF_8),
							StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				}
				answer(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
			} else {
				answer(exchange, 404, new byte[0]);
			}
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		Path configDir = Paths.get(args.length > 0 ? args[0] : "stubs/vendor/config").toAbsolutePath();
		Path logFile = Paths.get(args.length > 1 ? args[1] : "target/vendor-log.txt").toAbsolutePath();
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 80;
		Files.createDirectories(logFile.getParent());
		start(configDir, logFile, port);
		System.out.println("vendor stand-in on 127.0.0.1:" + port + ", config " + configDir + ", log " + logFile);
	}
}
