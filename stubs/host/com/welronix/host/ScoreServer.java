/*
 * Stand-in for the game's scores server (see README "Stand-ins"), which keeps the high-score
 * tables that com.welronix.highscores.ServerScoreTables posts to and downloads from, in the wire
 * format that class describes. It keeps the posted scores of each table in memory, best first; a
 * name belongs to the first player (the identifier that the game sends) that posts it. The daily
 * and weekly lists are the scores dated within the last day and week.
 */
package com.welronix.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class ScoreServer {
	private static final String[] LISTS = { "overall", "weekly", "daily" };
	private static final long[] LIST_SECONDS = { Long.MAX_VALUE, 7 * 24 * 3600, 24 * 3600 };
	private static final int LIST_LENGTH = 10;

	private final HttpServer server;
	private final Map<String, String> playersByName = new HashMap<String, String>();
	private final Map<String, Vector<Hashtable<?, ?>>> tables = new HashMap<String, Vector<Hashtable<?, ?>>>();

	/** Starts serving on this machine's loopback address; port 0 takes a free one. */
	public ScoreServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address for the client's setting ServerScoreTables.SERVER_URL_KEY. */
	public String getURL() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String request = exchange.getRequestURI().getPath().substring(1);
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
			String[] keyAndValue = pair.split("=", 2);
			query.put(keyAndValue[0], keyAndValue.length > 1 ? keyAndValue[1] : "");
		}
		Vector<Hashtable<?, ?>> table = tables.computeIfAbsent(query.get("category") + "." + query.get("subcategory"),
				key -> new Vector<Hashtable<?, ?>>());
		long now = System.currentTimeMillis() / 1000;
		Hashtable<String, Object> answer = new Hashtable<String, Object>();
		if (request.equals("lists")) {
			for (int list = 0; list < LISTS.length; list++) {
				Vector<Hashtable<?, ?>> rows = new Vector<Hashtable<?, ?>>();
				for (Hashtable<?, ?> score : table)
					if (rows.size() < LIST_LENGTH && now - date(score) < LIST_SECONDS[list])
						rows.add(score);
				answer.put(LISTS[list], rows);
			}
		} else if (request.equals("post") || request.equals("check")) {
			Hashtable<?, ?> score = (Hashtable<?, ?>) new PropertyList(exchange.getRequestBody().readAllBytes()).getRootObject();
			String owner = playersByName.get(score.get("name"));
			if (owner != null && !owner.equals(score.get("player"))) {
				answer.put("error", 1);
			} else {
				// A score goes ahead of the first one that is not higher, as the client places it.
				int index = 0;
				while (index < table.size() && value(table.get(index)) > value(score))
					index++;
				// The most important list that the score places on.
				for (int list = 0; list < LISTS.length; list++) {
					int place = 0;
					for (int i = 0; i < index; i++)
						if (now - date(table.get(i)) < LIST_SECONDS[list])
							place++;
					if (place < LIST_LENGTH && now - date(score) < LIST_SECONDS[list]) {
						answer.put("list", LISTS[list]);
						answer.put("place", place);
						break;
					}
				}
				answer.put("error", 0);
				if (request.equals("post")) {
					playersByName.put((String) score.get("name"), (String) score.get("player"));
					Hashtable<Object, Object> row = new Hashtable<Object, Object>(score);
					row.remove("player");
					table.insertElementAt(row, index);
				}
			}
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		System.err.println("Scores server: " + request + " for table " + query + ": " + answer);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PropertyListWriter.writeObjectToStream(answer, bytes);
		exchange.getResponseHeaders().set("Content-Type", "application/x-plist");
		exchange.sendResponseHeaders(200, bytes.size());
		OutputStream out = exchange.getResponseBody();
		bytes.writeTo(out);
		out.close();
	}

	private static long value(Hashtable<?, ?> score) {
		return ((Number) score.get("score")).longValue();
	}

	private static long date(Hashtable<?, ?> score) {
		return ((Number) score.get("date")).longValue();
	}
}
