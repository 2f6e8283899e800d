/*
 * Starts the real server once per test run on its own database, config file, port and MQTT topic,
 * and gives tests helpers to reach it. start recreates the gprstest database from schema.sql,
 * writes the config, subscribes to the topic, then runs Main.main in this JVM and waits for the
 * port. query reads and writes that database directly, eventually polls for asynchronous results,
 * and Device is a line-based TCP client. main launches extra servers in separate processes, for
 * tests that need their own config.
 */
package dorrerix;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/** Starts the real server once per test run, on its own database, port and MQTT topic. */
class TestServer
{
	static final int PORT = 15050;
	static final String DB = "jdbc:mariadb://127.0.0.1:3306/gprstest";
	static final String TOPIC = "gprstest";
	static final File CONFIG = new File("target/gprstest.conf");
	/**
	 * The MQTT callback thread appends while test threads read, so a copy-on-write list is used.
	 */
	static final List<String> messages = new CopyOnWriteArrayList<>();
	private static boolean started = false;

	static synchronized void start() throws Exception
	{
		if (started) return;
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", ""))
		{
			// Dropping and recreating the database makes every run start with empty tables.
			c.createStatement().execute("DROP DATABASE IF EXISTS gprstest");
			c.createStatement().execute("CREATE DATABASE gprstest");
		}
		// Splitting on ';' requires that no statement in schema.sql contains a semicolon; the
		// blank piece after the last one is skipped.
		for (String sql : new String(Files.readAllBytes(new File("schema.sql").toPath())).split(";"))
		{
			if (!sql.isBlank()) query(sql);
		}
		config("KEY1", "\"\"");
		// Subscribing before Main.main ensures the server's startup message is captured.
		MqttClient sub = new MqttClient("tcp://127.0.0.1:1883", "gprstest-sub", new MemoryPersistence());
		sub.connect();
		sub.subscribe(TOPIC, (topic, m) -> messages.add(new String(m.getPayload())));
		Main.main(new String[] { CONFIG.getPath() });
		eventually(true, () -> { new Socket("127.0.0.1", PORT).close(); return true; });
		started = true;
	}

	static void config(String apiKey, String prefix) throws IOException
	{
		// The prefix is written verbatim, so callers pass "\"\"" for no prefix. Only the API key
		// and the prefix vary between calls.
		Files.write(CONFIG.toPath(), ("DataBaseUrl=" + DB + "\nDataBaseUserName=root\nDataBasePassword=\"\"\nServerPort=" + PORT
				+ "\nNomrmalModeTimeOut=2000\nMode2TimeOut=60000\nAPIKey=" + apiKey + "\nAPIKey2=KEY2\nAPPEND_ID_RESPONSE=true"
				+ "\nAcceptOnlyPrefix=" + prefix + "\nMQTT_BROKER=tcp://127.0.0.1:1883\nMQTT_ID=gprstest-server\nMQTT_TOPIC=" + TOPIC + "\n").getBytes());
	}

	/** Main.main in its own process on target/<name>.conf, its output in target/<name>.log. */
	static Process main(String name, String config) throws IOException
	{
		File conf = new File("target/" + name + ".conf");
		Files.write(conf.toPath(), config.getBytes());
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"dorrerix.Main", conf.getPath()).redirectErrorStream(true).redirectOutput(new File("target/" + name + ".log")).start();
	}

	/** Rows of a query, columns joined by tabs; null for an update. */
	static List<String> query(String sql, Object... args) throws Exception
	{
		try (Connection c = DriverManager.getConnection(DB, "root", ""); PreparedStatement st = c.prepareStatement(sql))
		{
			// JDBC parameters are numbered from 1, so args[0] binds the first ?.
			for (int i = 0; i < args.length; i++) st.setObject(i + 1, args[i]);
			if (!st.execute()) return null;
			List<String> rows = new ArrayList<>();
			ResultSet rs = st.getResultSet();
			while (rs.next())
			{
				StringBuilder row = new StringBuilder(rs.getString(1));
				for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) row.append('\t').append(rs.getString(i));
				rows.add(row.toString());
			}
			return rows;
		}
	}

	/** Asserts that actual gives expected within 15 s. */
	static <T> void eventually(T expected, Callable<T> actual) throws Exception
	{
		// A failing call counts as null, and one last attempt is made after the 15 s deadline so
		// assertEquals reports the final value.
		long end = System.currentTimeMillis() + 15000;
		T last = null;
		while (true)
		{
			try { last = actual.call(); } catch (Exception e) { last = null; }
			if (expected.equals(last) || System.currentTimeMillis() > end) break;
			Thread.sleep(200);
		}
		assertEquals(expected, last);
	}

	/** A device: one text line at a time. */
	static class Device implements Closeable
	{
		final Socket socket;
		final BufferedReader in;
		final PrintWriter out;

		Device() throws IOException { this(PORT); }

		Device(int port) throws IOException
		{
			socket = new Socket("127.0.0.1", port);
			// A 15 s read timeout makes a silent server fail the test instead of hanging it.
			socket.setSoTimeout(15000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new PrintWriter(socket.getOutputStream(), true);
		}

		/**
		 * The "\n" is written explicitly, so the line ending is the same on every platform.
		 */
		void send(String line) { out.print(line + "\n"); out.flush(); }

		String read() throws IOException { return in.readLine(); }

		String ask(String line) throws IOException { send(line); return read(); }

		boolean closed() throws IOException
		{
			// End of stream or a reset both count as closed; a read that returns a line does not.
			try { return in.readLine() == null; } catch (SocketException e) { return true; }
		}

		public void close() throws IOException { socket.close(); }
	}
}
