// Stand-in for the crash-report server that BreakPad2 uploads dumps to: a plain HTTP server on
// 127.0.0.1 at a free port that keeps the body of each POST under its request path.
package com.ea.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CrashReportServer implements HttpHandler {
	public final Map<String, byte[]> received = new ConcurrentHashMap<String, byte[]>();
	private final HttpServer mServer;

	public CrashReportServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	/** The base URL, ending with its separator as BreakPad2's upload_path must. */
	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void stop() {
		mServer.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if ("POST".equals(exchange.getRequestMethod())) {
			received.put(exchange.getRequestURI().getPath(), exchange.getRequestBody().readAllBytes());
		}
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	}
}
