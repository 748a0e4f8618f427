/*
 * Stand-in for the marketing library's servers (see README "Stand-ins"), on the JDK's HTTP server:
 * the marketing service that com.welronix.marketingsauron.MarketingService starts and reports its
 * sessions to, the inbox server that InboxManager asks for messages, with the messages' pages and
 * icons, and the house ads server, which has no ad here. What it serves is in MarketingServer.plist
 * beside it.
 */
package com.welronix.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class MarketingServer {
	private static final String DATA_FILE = "stubs/host/com/welronix/host/MarketingServer.plist";

	private final HttpServer server;
	private final Map<?, ?> data;

	/** Starts serving on this machine's loopback address; port 0 takes a free one. */
	public MarketingServer(int port) throws IOException {
		InputStream in = new FileInputStream(DATA_FILE);
		data = (Map<?, ?>) new PropertyList(in).getRootObject();
		in.close();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * The address for the settings MarketingService.SERVER_URL_KEY, InboxManager.SERVER_URL_KEY
	 * and concreteads.AdView.SERVER_URL_KEY.
	 */
	public String getURL() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	/**
	 * The marketing service's calls, under versions/&lt;any version&gt;/, answer as MarketingService
	 * reads them: a byte 1 for success, then chunks of [size][ID][property list], the sizes and IDs
	 * as 4-byte big-endian numbers. The session start and the configuration refresh send the app
	 * configuration (ID configID) and then each ad point's ad set (ID the ad point's ID); the
	 * midpoint report sends the ad sets; the session end is answered with the success byte alone.
	 * requestInbox.php answers {messages: [...]}, each message's url and icons made addresses on this
	 * server, where the files of the data file are served.
	 */
	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String request = path.substring(path.lastIndexOf('/') + 1);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		String contentType = "application/octet-stream";
		Object file = ((Map<?, ?>) data.get("files")).get(path.substring(1));
		if (path.startsWith("/versions/") && request.matches("sessionStart.php|refreshConfig.php|sessionMidpoint.php|sessionEnd.php")) {
			DataOutputStream out = new DataOutputStream(bytes);
			out.write(1);
			if (request.equals("sessionStart.php") || request.equals("refreshConfig.php")) {
				writeChunk(out, (Integer) data.get("configID"), data.get("config"));
			}
			if (!request.equals("sessionEnd.php")) {
				for (Map.Entry<?, ?> adSet : ((Map<?, ?>) data.get("adSets")).entrySet()) {
					writeChunk(out, Integer.parseInt((String) adSet.getKey()), adSet.getValue());
				}
			}
		} else if (path.equals("/requestInbox.php")) {
			Vector<Object> messages = new Vector<Object>();
			for (Object message : (List<?>) data.get("messages")) {
				Hashtable<Object, Object> served = new Hashtable<Object, Object>((Map<?, ?>) message);
				served.put("url", getURL() + served.get("url"));
				Hashtable<Object, Object> icons = new Hashtable<Object, Object>();
				for (Map.Entry<?, ?> icon : ((Map<?, ?>) served.get("icons")).entrySet()) {
					icons.put(icon.getKey(), getURL() + icon.getValue());
				}
				served.put("icons", icons);
				messages.add(served);
			}
			Hashtable<String, Object> answer = new Hashtable<String, Object>();
			answer.put("messages", messages);
			PropertyListWriter.writeObjectToStream(answer, bytes);
			contentType = "application/x-plist";
		} else if (file instanceof String) {
			bytes.write(((String) file).getBytes("UTF-8"));
			contentType = "text/html; charset=utf-8";
		} else if (file instanceof byte[]) {
			bytes.write((byte[]) file);
			contentType = "image/png";
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		System.err.println("Marketing server: " + path);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, bytes.size());
		OutputStream out = exchange.getResponseBody();
		bytes.writeTo(out);
		out.close();
	}

	private static void writeChunk(DataOutputStream out, int id, Object plist) throws IOException {
		ByteArrayOutputStream chunk = new ByteArrayOutputStream();
		PropertyListWriter.writeObjectToStream(plist, chunk);
		out.writeInt(chunk.size());
		out.writeInt(id);
		chunk.writeTo(out);
	}
}
