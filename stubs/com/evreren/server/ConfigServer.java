// Stand-in for the game's remote config server (a game's server, not rebuilt here): a small HTTP
// server on this machine, at ZConst.SERVER. GET /config answers {"code":0,"data":{"function_list":
// LIST}} with LIST read from the JSON file named by the system property "functions" (default
// stubs/function_list.json), or code 1 when that file can't be read; POST /report takes the timing
// report. Each request is logged with its parameters.
package com.evreren.server;

import android.util.Log;

import com.evreren.ZConst;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class ConfigServer {

	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		URI uri = URI.create(ZConst.SERVER);
		try {
			server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		} catch (BindException e) {
			Log.i("ConfigServer", "already running at " + uri);
			return;
		}
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				Log.i("ConfigServer", exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
				String answer = "{\"code\":0}";
				if (exchange.getRequestURI().getPath().equals("/config")) {
					try {
						String list = new String(Files.readAllBytes(Paths.get(System.getProperty("functions",
								"stubs/function_list.json"))), StandardCharsets.UTF_8);
						answer = "{\"code\":0,\"data\":{\"function_list\":" + list + "}}";
					} catch (IOException e) {
						answer = "{\"code\":1,\"msg\":\"no function list\"}";
					}
				}
				byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, bytes.length);
				OutputStream os = exchange.getResponseBody();
				os.write(bytes);
				os.close();
			}
		});
		server.start();
		Log.i("ConfigServer", "listening at " + uri);
	}
}
