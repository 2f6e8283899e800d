/*
 * Checks server-wide behaviour against the shared live server: MQTT startup message, exit on an
 * unreachable database, config reload, the AcceptOnlyPrefix filter, last-frame storage and
 * publishing, idle timeout, and the replay file for failed inserts. Config tests rewrite
 * TestServer.CONFIG while the server runs and restore it in finally, so later tests still see KEY1
 * and no prefix.
 */
package dorrerix;

import static dorrerix.TestServer.eventually;
import static dorrerix.TestServer.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import dorrerix.TestServer.Device;

/** Start, config reload, last position, sessions and replay file, prefix filter. */
public class ServerTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		TestServer.start();
	}

	@Test
	public void startPublishesOnMqttAndListens() throws Exception
	{
		// Subscription started before Main.main, so the startup message is already collected.
		assertTrue(TestServer.messages.contains("ws connection started..!"));
		new Socket("127.0.0.1", TestServer.PORT).close();
	}

	@Test
	public void exitsWhenTheDatabaseCannotBeReached() throws Exception
	{
		// Nothing listens on port 1, so the separate server must give up and exit within 30
		// seconds.
		Process p = TestServer.main("nodb", "DataBaseUrl=jdbc:mariadb://127.0.0.1:1/test\nServerPort=15051\n");
		boolean exited = p.waitFor(30, TimeUnit.SECONDS);
		// Kills the child if it is still running, so a failing test leaves no stray server.
		p.destroyForcibly();
		assertTrue(exited);
	}

	private static String apiKeyAnswer() throws Exception
	{
		try (Device d = new Device())
		{
			return d.ask("570 AA00,V1,ICC:1");
		}
	}

	@Test
	public void configChangeTakesEffectWhileRunning() throws Exception
	{
		try
		{
			TestServer.config("KEY9", "\"\"");
			// The reload is not instant, so new connections are polled until they get the new key.
			eventually("APIKEY=KEY9", ServerTest::apiKeyAnswer);
		}
		finally
		{
			TestServer.config("KEY1", "\"\"");
			eventually("APIKEY=KEY1", ServerTest::apiKeyAnswer);
		}
	}

	private static String firstAnswer() throws Exception
	{
		try (Device d = new Device())
		{
			d.send("573 AA07");
			d.send("573 $GTIMEZZ");
			// Both possible openings, "00:$TIME" and "00:AJ+AR", are 8 characters. Under prefix ZZ
			// only the $GTIMEZZ line is handled and answered first; without the prefix, AA07 is
			// answered first.
			return d.read().substring(0, 8);
		}
	}

	@Test
	public void linesWithoutTheAcceptedPrefixAreSkipped() throws Exception
	{
		try
		{
			TestServer.config("KEY1", "ZZ");
			eventually("00:$TIME", ServerTest::firstAnswer);
		}
		finally
		{
			TestServer.config("KEY1", "\"\"");
			eventually("00:AJ+AR", ServerTest::firstAnswer);
		}
	}

	@Test
	public void lastFrameIsStoredAndPublished() throws Exception
	{
		String f1 = "AA1000000E8000001BC5453010000000000IDD13061912345678";
		String f2 = "AA1000100E8000002BC5453020000000000IDD13061912345678";
		String b = "AA1B07000E8000003BC5453030000000000IDD13061912345678";
		try (Device d = new Device())
		{
			d.ask("571 AA00,V1,ICC:1");
			d.send(f1);
			eventually(List.of(f1), () -> query("SELECT last_trame FROM list_last WHERE id_boitier = '571'"));
			eventually(true, () -> TestServer.messages.contains("{\"id\": \"571\",\"frame\":\"" + f1 + "\"}"));
			d.send(f2);
			eventually(List.of(f2), () -> query("SELECT last_trame FROM list_last WHERE id_boitier = '571'"));
			d.send(b);
			// The two characters after AA1B, 07 here, are appended to the session id, so the frame
			// is stored under 57107.
			eventually(List.of(b), () -> query("SELECT last_trame FROM list_last WHERE id_boitier = '57107'"));
		}
	}

	@Test
	public void idleSessionIsClosed() throws Exception
	{
		try (Device d = new Device())
		{
			// The device sends nothing; the idle limit set in TestServer.config must close the
			// session before the 15 s read timeout.
			assertTrue(d.closed());
		}
	}

	private static List<String> replayLines() throws Exception
	{
		List<String> lines = new ArrayList<>();
		// Replay files for this server are named port-15050-…; if the directory is missing,
		// listFiles returns null and eventually keeps retrying.
		for (File f : new File("/opt/no-exc-query/").listFiles())
		{
			if (f.getName().startsWith("port-" + TestServer.PORT + "-")) lines.addAll(Files.readAllLines(f.toPath()));
		}
		return lines;
	}

	@Test
	public void failedInsertIsKeptInTheReplayFile() throws Exception
	{
		// nanoTime makes the line unique, so a match can only come from this run.
		String line = "T000,V1,ICC:" + System.nanoTime();
		try (Device d = new Device())
		{
			assertEquals("APIKEY=KEY2", d.ask("572 " + line));
		}
		String req = "INSERT INTO `572` ( gprmc ) VALUES ( '" + line + "' );";
		eventually(true, () -> replayLines().contains(req));
	}
}
