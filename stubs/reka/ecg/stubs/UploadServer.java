package reka.ecg.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the upload server and the push server (outside servers that can't be had here): an HTTP server on
 * this machine's port 80, which the servers' names reach through the hosts file given by -Djdk.net.hosts.file. It
 * keeps each POST to /api/records (a record file) and /api/messages (a push token) and answers 200; other paths
 * get 404 and other methods 405.
 */
public class UploadServer implements Closeable {

	public static class Post {
		public final String path;
		public final String query;
		public final String contentType;
		public final byte[] body;

		Post(String path, String query, String contentType, byte[] body) {
			this.path = path;
			this.query = query;
			this.contentType = contentType;
			this.body = body;
		}
	}

	public final List<Post> posts = Collections.synchronizedList(new ArrayList<Post>());
	private final HttpServer server;

	public UploadServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/api/records", this::keep);
		server.createContext("/api/messages", this::keep);
		server.start();
	}

	private void keep(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			in.transferTo(body);
		}
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		if (!"POST".equals(exchange.getRequestMethod())) {
			status = 405;
		} else if (!path.equals(exchange.getHttpContext().getPath())) {
			status = 404;
		} else {
			posts.add(new Post(path, exchange.getRequestURI().getRawQuery(),
					exchange.getRequestHeaders().getFirst("Content-Type"), body.toByteArray()));
		}
		byte[] answer = ("{\"StatusCode\":" + status + "}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	/** The bytes posted as the record file of that name, or null. */
	public byte[] record(String name) {
		synchronized (posts) {
			for (Post post : posts) {
				if (post.path.equals("/api/records") && post.query != null
						&& URLDecoder.decode(post.query, StandardCharsets.UTF_8).contains("FileName=" + name + "&")) {
					return post.body;
				}
			}
		}
		return null;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
