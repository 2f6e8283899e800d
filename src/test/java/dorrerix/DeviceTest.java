/*
 * Connects simulated devices to the live server and checks what ends up in the database. The
 * checked tables are SIM and firmware info, the archive table named after each device id,
 * list_last and alert. The server writes asynchronously, so every check polls through eventually.
 * Compressed $GU, $GS and $GZ lines are expected to be archived as expanded $GPRMC sentences, and
 * the rows list gives the full expected result in insertion order.
 */
package dorrerix;

import static dorrerix.TestServer.eventually;
import static dorrerix.TestServer.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import dorrerix.TestServer.Device;

/** Connect, SIM info, frames, NMEA and compressed frames, firmware report and alerts. */
public class DeviceTest
{
	// the frame that ClientWorker.main decompresses
	static final String SAMPLE = "$GU055600E8000001BC5453010000000000IDD130619";
	/**
	 * The row expected in the archive once SAMPLE has been expanded.
	 */
	static final String SAMPLE_GPRMC = "$GPRMC,055600.00,A,E800.0001,D,0BC54.5301,D,000.0,000\u00B0C,130619,00.0,W,0000CI,0000000000";

	@BeforeClass
	public static void start() throws Exception
	{
		TestServer.start();
	}

	@Test
	public void connectAnswersKeyArchivesAndDropsOlderSession() throws Exception
	{
		// A prior SIM row with another number shows that the ICC from the connect line overwrites
		// it.
		query("INSERT INTO puces VALUES ('580', '0000', '111', 'V0')");
		try (Device a = new Device(); Device b = new Device())
		{
			assertEquals("APIKEY=KEY1", a.ask("580 AA00,V1,ICC:8921"));
			eventually(List.of("8921"), () -> query("SELECT num_puce FROM puces WHERE id_boitier = '580'"));
			eventually(List.of("AA00,V1,ICC:8921"), () -> query("SELECT gprmc FROM `580`"));
			// A second session with the same id gets the key, and the older session is closed.
			assertEquals("APIKEY=KEY1", b.ask("580 AA00,V1,ICC:8921"));
			assertTrue(a.closed());
			// compressed mode: the id is not repeated
			assertTrue(b.ask("AA07").startsWith("00:AJ+AR="));
		}
	}

	@Test
	public void simInfoIsStored() throws Exception
	{
		try (Device d = new Device())
		{
			d.ask("581 AA00,V1,ICC:1");
			d.send("AA01V2, ICC:8933, IMEI:3569");
			// Columns come back tab-joined, in the order id, SIM number, IMEI, version.
			List<String> row = List.of("581\t8933\t3569\tV2");
			eventually(row, () -> query("SELECT * FROM puces WHERE id_boitier = '581'"));
		}
	}

	@Test
	public void framesAreArchivedAndKeptAsLastFrame() throws Exception
	{
		String aa1 = "AA1000000E8000001BC5453010000000000IDD13061912345678";
		String aa3 = "AA3000100E8000002BC5453020000000000IDD13061912345678";
		String aa2 = "AA2000200E8000003BC5453030000000000IDD13061912345678";
		try (Device d = new Device())
		{
			d.ask("582 AA00,V1,ICC:1");
			d.send(aa1);
			d.send(aa3);
			d.send(aa2);
			// AA1 and AA2 frames are archived, but only the AA3 frame sets list_last. That is why
			// aa3 is still the last frame even though aa2 was sent after it.
			List<String> archived = List.of("AA00,V1,ICC:1", aa1, aa2);
			eventually(archived, () -> query("SELECT gprmc FROM `582` ORDER BY id"));
			eventually(List.of(aa3), () -> query("SELECT last_trame FROM list_last WHERE id_boitier = '582'"));
		}
	}

	@Test
	public void nmeaAndCompressedFramesAreArchivedDecompressed() throws Exception
	{
		String gprmc = "$GPRMC,120000.00,A,3600.1234,N,00030.1234,E,000.0,000.0,130619,00.0,W,A*00";
		// Expected date for the frame ending in 130600: 13 June 2000 moved forward 1024 weeks, the
		// span of the GPS week counter.
		String shifted = LocalDate.of(2000, 6, 13).plusWeeks(1024).format(DateTimeFormatter.ofPattern("ddMMyy"));
		String tail = ",E,010.5,021\u00B0C,130619,00.0,W,000CA";
		try (Device a = new Device())
		{
			a.ask("583 AA00,V1,ICC:1");
		}
		try (Device b = new Device())
		{
			b.send("583 " + gprmc);
			eventually(2, () -> query("SELECT gprmc FROM `583`").size());
		}
		try (Device c = new Device())
		{
			c.send("583 $GCONNECT2");
			// With no date in the line, the archived row holds XXXXXX in the date field.
			c.send("$GU1200003600123400301234010502100" + "0ANE");
			c.send(SAMPLE);
			c.send("$GU1200003600123400301234010502100" + "0ANE130600");
			// The $GS line expands to five rows 12 seconds apart, from 115912 up to the frame's
			// own 120000, all sharing the same tail.
			c.send("$GS1200003600123400301234010502100" + "0ANE" + "0001000020".repeat(4) + "130619");
			// The $GZ line is archived with V in place of the fix and direction letters.
			c.send("$GZ1200003600123400301234010502100" + "00AVV0000000000130619");
			List<String> rows = List.of("AA00,V1,ICC:1", gprmc, "$GCONNECT2",
					"$GPRMC,120000.00,A,3600.1234,N,00030.1234,E,010.5,021\u00B0C,XXXXXX,00.0,W,0000CA,0000000000", SAMPLE_GPRMC,
					"$GPRMC,120000.00,A,3600.1234,N,00030.1234,E,010.5,021\u00B0C," + shifted + ",00.0,W,0000CA,0000000000",
					"$GPRMC,115912.00,A,3600.1170,N,00030.1106" + tail,
					"$GPRMC,115924.00,A,3600.1186,N,00030.1138" + tail,
					"$GPRMC,115936.00,A,3600.1202,N,00030.1170" + tail,
					"$GPRMC,115948.00,A,3600.1218,N,00030.1202" + tail,
					"$GPRMC,120000.00,A,3600.1234,N,00030.1234" + tail,
					"$GPRMC,120000.00,V,3600.1234,V,00030.1234,V,010.5,021\u00B0C,130619,00.0,W,0000CA");
			eventually(rows, () -> query("SELECT gprmc FROM `583` ORDER BY id"));
		}
	}

	@Test
	public void firmwareReportIsStored() throws Exception
	{
		try (Device d = new Device())
		{
			d.send("584 $GON2.1,X,ICC:8944");
			// Only the version and ICC are kept; the X field is not stored.
			List<String> row = List.of("584\t2.1\t8944");
			eventually(row, () -> query("SELECT * FROM gon WHERE id_boitier = '584'"));
		}
	}

	@Test
	public void alertLineIsStoredDecompressed() throws Exception
	{
		try (Device d = new Device())
		{
			d.send("585 $GCONNECT2");
			d.send(SAMPLE);
			// This frame is expected to be copied, expanded, into the alert table as well as
			// archived.
			d.send("$GU12000036001234003012340105021000ANA130619");
			List<String> alert = List.of("$GPRMC,120000.00,A,3600.1234,N,00030.1234,A,010.5,021\u00B0C,130619,00.0,W,0000CA,0000000000");
			eventually(alert, () -> query("SELECT alert FROM alert WHERE id_boitier = '585'"));
		}
	}
}
