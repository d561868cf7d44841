/*
 * Stand-in for the catalog server (catalog-host.example) and the question server
 * (questions.example): one small HTTP server on this machine. It serves the files of a folder under
 * /kataloge/bls/neu/ and records each question sent to /kataloge/bls/YOUR_SCRIPT.php. The app
 * reaches it through the JVM's proxy setting (useAsProxy), so the URLs in the app stay as they are.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens on a free loopback port, serves folder files matched by their last path segment only,
 * and keeps questions with non-empty EMail and Frage, answering others with 400; useAsProxy then
 * routes the app's traffic here.
 */
public class StandInServer
{
	private final HttpServer m_server;
	private final List<Map<String, String>> m_questions = new CopyOnWriteArrayList<Map<String, String>>();

	public StandInServer(final File folder) throws IOException
	{
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		m_server.createContext("/kataloge/bls/neu/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
				if (file.isFile())
				{
					answer(exchange, 200, Files.readAllBytes(file.toPath()));
				}
				else
				{
					answer(exchange, 404, new byte[0]);
				}
			}
		});
		m_server.createContext("/kataloge/bls/YOUR_SCRIPT.php", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				Map<String, String> question = new HashMap<String, String>();
				String query = exchange.getRequestURI().getRawQuery();
				for (String pair : query == null ? new String[0] : query.split("&"))
				{
					String[] parts = pair.split("=", 2);
					question.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
				}
				if (question.getOrDefault("EMail", "").isEmpty() || question.getOrDefault("Frage", "").isEmpty())
				{
					answer(exchange, 400, "missing EMail or Frage\n".getBytes(StandardCharsets.UTF_8));
				}
				else
				{
					m_questions.add(question);
					answer(exchange, 200, "OK\n".getBytes(StandardCharsets.UTF_8));
				}
			}
		});
		m_server.start();
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException
	{
		// A length of -1 makes HttpServer send no body, as for a 404 or an empty file.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * Points the JVM's HTTP proxy at this server, so every http:// request of the app reaches it.
	 */
	public void useAsProxy()
	{
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(m_server.getAddress().getPort()));
	}

	/**
	 * The questions received, each with its decoded query parameters (EMail, Frage).
	 */
	public List<Map<String, String>> getQuestions()
	{
		return m_questions;
	}

	public void stop()
	{
		m_server.stop(0);
	}
}
