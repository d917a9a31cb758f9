package com.pelnotor.pid;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Runs PidXML in an embedded Jetty on 127.0.0.1, started by the container with init-params as
 * web.xml gives them, and sends it requests.
 */
final class PidServer {

	static {
		try {
			// A new, empty Derby home for each run
			System.setProperty("derby.system.home", Files.createTempDirectory(Path.of("target"), "derby").toString());
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static final HttpClient client = HttpClient.newHttpClient();
	private static Server server;

	/** The databases that the tests run on, with the init-params that each needs. */
	private static final Map<String, Map<String, String>> DATABASES = new HashMap<String, Map<String, String>>();
	static {
		DATABASES.put("internal", Map.of());
		DATABASES.put("mssql", Map.of("jdbcDriver", "mssqlstub.MsSqlStandInDriver", "jdbcURL",
				"jdbc:mssqlstub:mem:pid;DB_CLOSE_DELAY=-1"));
		// MySQL or MariaDB where run-tests.sh gives a server
		String mysqlURL = System.getProperty("pid.mysql.url");
		if (mysqlURL != null) {
			DATABASES.put("mysql", Map.of("jdbcURL", mysqlURL, "jdbcUsername", System.getProperty("pid.mysql.username"),
					"jdbcPassword", System.getProperty("pid.mysql.password")));
		}
	}

	static Stream<String> databases() {
		return DATABASES.keySet().stream().sorted();
	}

	/** Starts the servlet on a database, with more init-params as name and value pairs. */
	static void start(String database, String... initParams) throws Exception {
		if (server != null) {
			server.stop();
		}
		Map<String, String> params = new HashMap<String, String>(DATABASES.getOrDefault(database, Map.of()));
		params.put("database", database);
		for (int i = 0; i < initParams.length; i += 2) {
			params.put(initParams[i], initParams[i + 1]);
		}
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder holder = context.addServlet(PidXML.class, "/PidXML");
		holder.setInitParameters(params);
		holder.setInitOrder(1);
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		server.setHandler(context);
		server.start();
	}

	static String post(String xml) throws Exception {
		return send(HttpRequest.newBuilder(uri("")).POST(HttpRequest.BodyPublishers.ofString(xml)));
	}

	static String get(String xml) throws Exception {
		return send(HttpRequest.newBuilder(uri("?xml=" + URLEncoder.encode(xml, StandardCharsets.UTF_8))).GET());
	}

	private static URI uri(String query) {
		return URI.create("http://127.0.0.1:" + server.getURI().getPort() + "/PidXML" + query);
	}

	private static String send(HttpRequest.Builder request) throws Exception {
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
	}
}
