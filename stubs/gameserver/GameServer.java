/*
 * Stand-in for Spellcaster's game server, which can't be had here. It takes the form that
 * ServerHelper posts and answers in ServerHelper's protocol, keeping the players in memory
 * while it runs. It pushes nothing: a spell, request or acceptance to a player is answered with
 * a message id, as the push service would give one.
 *
 * Run: java stubs/gameserver/GameServer.java [port]  (8080 when none is given)
 */
package gameserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class GameServer {
	// username -> {password, regid}
	private final Map<String, String[]> players = new ConcurrentHashMap<String, String[]>();
	private final AtomicLong messageIds = new AtomicLong();

	public static HttpServer start(int port) throws IOException {
		final GameServer game = new GameServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] reply = game.answer(parseForm(body)).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Game server stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			String[] nameValue = pair.split("=", 2);
			form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		return form;
	}

	String answer(Map<String, String> form) {
		String username = form.getOrDefault("username", "");
		String[] player = players.get(username);
		switch (form.getOrDefault("message type", "")) {
		case "sign up":
			String[] created = {form.getOrDefault("password", ""), form.getOrDefault("regid", "")};
			return players.putIfAbsent(username, created) == null ? "s:" : "t:";
		case "login":
			return player != null && player[0].equals(form.get("password")) ? "l:" : "d:wrong username or password";
		case "verification":
			return player != null ? "v:" : "d:no such player";
		case "message":
		case "request":
		case "acceptance":
			return player != null ? "id=" + messageIds.incrementAndGet() : "Error=NotRegistered";
		default:
			return "d:unknown message type";
		}
	}
}
