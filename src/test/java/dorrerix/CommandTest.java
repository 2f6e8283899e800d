/*
 * Runs end-to-end checks against the real server over plain TCP device sessions. They cover
 * delivery of queued commands on keep-alive, acknowledgement, time replies, relays and broadcasts,
 * and the command port 3309. Each test seeds rows directly with query, talks through Device, then
 * reads the tables back. Each test uses its own device ids (590–598, 1), so tests do not see each
 * other's rows. Replies are compared as exact lines, so any change to the reply text breaks these
 * tests.
 */
package dorrerix;

import static dorrerix.TestServer.eventually;
import static dorrerix.TestServer.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import dorrerix.TestServer.Device;

/** Keep-alive, acknowledged command, time, relay and command port. */
public class CommandTest
{
	/**
	 * TestServer.start does nothing after its first call, so all test classes share one server.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		TestServer.start();
	}

	/**
	 * The newest row for the device is the one just inserted, and the server prefixes each
	 * delivered command with this id.
	 */
	private static String id(String table, String device) throws Exception
	{
		return query("SELECT MAX(id) FROM `" + table + "` WHERE id_boitier = ?", device).get(0);
	}

	@Test
	public void keepAliveSendsPendingCommands() throws Exception
	{
		query("INSERT INTO `out` (id_boitier, `out`) VALUES ('590', 'CMD1')");
		// The "+IPD," inside this buffered row is expected to start a new output line, so one row
		// arrives as two lines.
		query("INSERT INTO outbuffred (id_boitier, `out`) VALUES ('590', 'X|+IPD,Y')");
		String out = id("out", "590");
		String buffered = id("outbuffred", "590");
		query("INSERT INTO outbuffred (id_boitier, `out`) VALUES ('590', 'Z')");
		String buffered2 = id("outbuffred", "590");
		try (Device d = new Device())
		{
			// The first line carries the device id and a connect frame; the API-key reply is not
			// checked here.
			d.ask("590 AA00,V1,ICC:1");
			assertEquals(out + ":CMD1", d.ask("AAAA"));
			assertEquals(buffered + ":X|", d.read());
			assertEquals("+IPD,Y|", d.read());
			assertEquals(buffered2 + ":Z|", d.read());
			// AA06 closes the burst after the single `out` command and all buffered rows.
			assertEquals("AA06", d.read());
		}
		// Buffered rows are deleted once sent, but the `out` row stays until the device
		// acknowledges it (see ackDeletesThatCommand).
		assertEquals(List.of(), query("SELECT * FROM outbuffred WHERE id_boitier = '590'"));
		assertEquals(List.of("CMD1"), query("SELECT `out` FROM `out` WHERE id_boitier = '590'"));
	}

	@Test
	public void keepAliveAckFollowsTheConnection() throws Exception
	{
		try (Device t0 = new Device(); Device connect3 = new Device(); Device connect2 = new Device())
		{
			// T000 connects get the second key, and the T0 keep-alive is answered T0AC rather than
			// AA-style.
			assertEquals("APIKEY=KEY2", t0.ask("591 T000,V1,ICC:1"));
			assertEquals("T0AC", t0.ask("T0AA"));
			// After $GCONNECT3 a "#" is answered "!", while after $GCONNECT2 the "#" is echoed
			// unchanged.
			connect3.send("592 $GCONNECT3");
			assertEquals("!", connect3.ask("#"));
			connect2.send("593 $GCONNECT2");
			assertEquals("#", connect2.ask("#"));
		}
	}

	@Test
	public void ackDeletesThatCommand() throws Exception
	{
		query("INSERT INTO `out` (id_boitier, `out`) VALUES ('594', 'CMD2')");
		String acked = id("out", "594");
		query("INSERT INTO `out` (id_boitier, `out`) VALUES ('594', 'CMD3')");
		try (Device d = new Device())
		{
			d.ask("594 AA00,V1,ICC:1");
			// AA08 followed by a command id acknowledges only that row, so CMD3 must remain.
			d.send("AA08" + acked);
			eventually(List.of("CMD3"), () -> query("SELECT `out` FROM `out` WHERE id_boitier = '594'"));
		}
	}

	/**
	 * Formatting now and parsing it back drops every field the pattern lacks on both sides. For
	 * example, "HHmm" puts both times on the same base day, so only hour and minute are compared,
	 * within 120000 ms (two minutes).
	 */
	private static void assertNow(String pattern, String value) throws Exception
	{
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		long now = f.parse(f.format(new java.util.Date())).getTime();
		assertTrue(value, Math.abs(now - f.parse(value).getTime()) <= 120000);
	}

	@Test
	public void timeIsAnswered() throws Exception
	{
		try (Device d = new Device())
		{
			String sync = d.ask("595 $GTSYNC");
			assertTrue(sync, sync.matches("00:\\$AR\\d{12}\\|"));
			// "00:$AR" is 6 characters, so characters 6 to 18 are the 12 time digits.
			assertNow("HHmmssddMMyy", sync.substring(6, 18));
			String time = d.ask("595 $GTIME");
			assertTrue(time, time.matches("00:\\$TIME\\d{4}\\|"));
			// "00:$TIME" is 8 characters, leaving the 4 digits at 8 to 12; likewise "00:AJ+AR=" is
			// 9 characters, giving 9 to 21 below.
			assertNow("HHmm", time.substring(8, 12));
			String ajaja = d.ask("595 AA07");
			assertTrue(ajaja, ajaja.matches("00:AJ\\+AR=\\d{12}#9999\\|"));
			assertNow("HHmmssddMMyy", ajaja.substring(9, 21));
		}
	}

	@Test
	public void commandsAreRelayedAndCast() throws Exception
	{
		try (Device gone = new Device(); Device sender = new Device(); Device target = new Device(); Device one = new Device())
		{
			gone.ask("598 AA00,V1,ICC:1");
			sender.ask("596 AA00,V1,ICC:1");
			target.ask("597 AA00,V1,ICC:1");
			one.ask("1 AA00,V1,ICC:1");
			// $SEND delivers the text verbatim, while AA04 to device 1 prefixes it with the sender
			// id, giving "596 => PING".
			sender.send("$SEND%597%HELLO");
			assertEquals("HELLO", target.read());
			sender.send("AA04%1%PING");
			assertEquals("596 => PING", one.read());
			// a session that has just closed does not stop the cast
			gone.close();
			// The pause lets the server see the closed socket before the cast runs.
			Thread.sleep(500);
			sender.send("AACAST%ALL");
			assertEquals("ALL", target.read());
			assertEquals("ALL", one.read());
			// The sender still gets an answer, so its own session survived the cast.
			assertTrue(sender.ask("AA07").startsWith("00:AJ+AR="));
		}
	}

	@Test
	public void commandPortAnswersThenDropsUnidentifiedClient() throws Exception
	{
		try (Device d = new Device(3309))
		{
			// No device id is sent, so after one answer the command port drops the client.
			assertEquals("#", d.ask("#"));
			assertTrue(d.closed());
		}
		try (Device d = new Device(3309))
		{
			// Half-closing only the output also ends the session, because the server reads end of
			// stream.
			d.socket.shutdownOutput();
			assertTrue(d.closed());
		}
	}

	@Test
	public void commandPortTakenLeavesTheDevicePortRunning() throws Exception
	{
		// this test run's server holds 3309
		Process p = TestServer.main("taken", "DataBaseUrl=" + TestServer.DB + "\nServerPort=15052\n");
		try
		{
			// Waits until the second server's device port accepts, and the pause lets its log be
			// written before reading it.
			eventually(true, () -> { new Socket("127.0.0.1", 15052).close(); return true; });
			Thread.sleep(1000);
			String log = new String(Files.readAllBytes(new File("target/taken.log").toPath()));
			// The log must show the 3309 bind failure and no accept error, while port 15052 still
			// serves.
			assertTrue(log.contains("Could not listen on port 3309"));
			assertFalse(log.contains("Accept failed"));
		}
		finally
		{
			// The child server never exits by itself, so it must be killed.
			p.destroyForcibly();
		}
	}
}
