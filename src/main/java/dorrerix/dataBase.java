/*
 * Wraps one shared JDBC connection used to store device frames, alerts and version records, and to
 * read and clear queued outgoing commands. Each operation first reconnects when the connection is
 * null or closed, runs its statement, and closes the statement in finally. Table names are built
 * by putting a base name between staticVars.TableBegin and TableEnd. When the two insert methods
 * or add fail, they append their SQL text to a file opened on the first connect; the other methods
 * print or swallow errors and return.
 */
package dorrerix;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;

public class dataBase 
{
	public static final int INSERT_IN_ONE_TABLE = 0;
	public static final int INSERT_IN_MORE_TABLE = 1;
	/**
	 * Picks between the list_last path and the allarchive path in update.
	 */
	public static int InsertMethode = INSERT_IN_MORE_TABLE;
	/**
	 * Opened once, on the first connect; if opening fails it stays null and the later fallback
	 * writes throw into their empty handlers.
	 */
	PrintWriter writer= null; 
	public boolean connect(boolean affiche)
	{
		if (writer == null)
		{
			try
			{
				File f = new File("/opt/no-exc-query/");
				if (f.exists() == false){
		  		    f.mkdirs();
				}
				// The file name carries the server port and the opening time in the pattern below,
				// so each run gets its own file.
				SimpleDateFormat dfFile = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
				writer = new PrintWriter("/opt/no-exc-query/"+"port-"+staticVars.ServerPort+"-"+dfFile.format(new Date(System.currentTimeMillis()))+".sql", "UTF-8");
			}
			catch (Exception ee )
			{
				ee.printStackTrace();
			}
		}
		try 
		{
			// Loads the driver class named in the config, then opens a new connection that
			// replaces conn; true is returned only when both steps succeed, and conn is untouched
			// on failure.
			Class.forName(staticVars.DataBaseDriver).newInstance();
			conn = DriverManager.getConnection(staticVars.DataBaseUrl ,staticVars.DataBaseUserName,staticVars.DataBasePassword);   
			if (affiche)
			System.out.println ("Database connection established");
			return true;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			System.err.println ("Can not connect to database server");
		}
		return false;
	}
	public void connectfb(String url,String userName,String password,boolean affiche)
	{
		try 
		{
			Class.forName("org.firebirdsql.jdbc.FBDriver").newInstance();
			conn = DriverManager.getConnection("jdbc:firebirdsql:127.0.0.1/3050:c:/gps/alpha.fdb","SYSDBA","masterkey");   
			if (affiche)
			System.out.println ("Database connection established");
		} 
		catch (Exception e)
		{
			System.out.println ("Can not connect to database server");
		}
	}
	/**
	 * Inserts one alert row for the device; every error, including one caused by a failed
	 * reconnect, is swallowed without output.
	 */
	public void insertAlert(String Id,String gprmc)
	{
		PreparedStatement stmt = null;
		try
		{
			if (conn != null)
			{
				if (conn.isClosed())
				{
					connect(false);
				}
			}
			else
			{
				connect(true);
			}

	    	stmt = conn.prepareStatement("INSERT INTO "+staticVars.TableBegin+"alert"+staticVars.TableEnd+" ( id_boitier , alert )  VALUES ( ? , ? )"); 
	    	stmt.setString(1, Id);
	    	stmt.setString(2, gprmc);
	    	stmt.executeUpdate();
		}
		catch (Exception e)
		{
			return;
		}
		finally
		{
			if (stmt != null)
			{ 
				try { stmt.close(); } catch (SQLException e) {} 
				stmt = null;
			}
		}
	}
	/**
	 * Same pattern as insertAlert with version and ICC columns, but errors are printed.
	 */
	public void insertGon(String Id,String version,String Icc)
	{
		PreparedStatement stmt = null;
		try
		{
			if (conn != null)
			{
				if (conn.isClosed())
				{
					connect(false);
				}
			}
			else
			{
				connect(true);
			}

	    	stmt = conn.prepareStatement("INSERT INTO "+staticVars.TableBegin+"gon"+staticVars.TableEnd+" ( id_boitier , version, icc )  VALUES ( ? , ? , ? )"); 
	    	stmt.setString(1, Id);
	    	stmt.setString(2, version);
	    	stmt.setString(3, Icc);
	    	stmt.executeUpdate();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
		finally
		{
			if (stmt != null)
			{ 
				try { stmt.close(); } catch (SQLException e) {} 
				stmt = null;
			}
		}
	}
	/**
	 * In list_last mode the device's row is updated first, and a row is inserted only when the
	 * update did not touch exactly one row. A new device gives 0 updated rows, so its first frame
	 * is inserted and later frames update that row. In the other mode every frame is appended to
	 * allarchive.
	 */
	public void update(String Id , String gprmc)
	{
		PreparedStatement stmt = null;
		try
		{
			if (conn != null)
			{
				if (conn.isClosed())
				{
					connect(false);
				}
			}
			else
			{
				connect(true);
			}

			if (InsertMethode == INSERT_IN_MORE_TABLE)
			{
				// Update the last frame, insert a new row when the device has none yet
				try
				{
					stmt = conn.prepareStatement("UPDATE "+staticVars.TableBegin+"list_last"+staticVars.TableEnd+" SET last_trame = ? WHERE id_boitier = ?");
					stmt.setString(1, gprmc);
					stmt.setString(2, Id);
					int j = stmt.executeUpdate();
					if (j != 1)
					{
						// The update statement is closed here because stmt is about to be replaced
						// and finally closes only the last one.
						stmt.close();
						stmt = conn.prepareStatement("INSERT INTO "+staticVars.TableBegin+"list_last"+staticVars.TableEnd+" ( id_boitier , last_trame ) VALUES ( ? , ? )"); 
						stmt.setString(1, Id);
						stmt.setString(2, gprmc);
						stmt.executeUpdate();
					}
				}
				catch (Exception ee)
				{
					ee.printStackTrace();
				}
			}
			else
			{
				stmt = conn.prepareStatement("INSERT INTO "+staticVars.TableBegin+"allarchive"+staticVars.TableEnd+" ( id_boitier , gprmc ) VALUES ( ? , ? )"); 
				stmt.setString(1, Id);
				stmt.setString(2, gprmc);
				stmt.executeUpdate();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
		finally
		{
			if (stmt != null)
			{ 
				try { stmt.close(); } catch (SQLException e) {} 
				stmt = null;
			}
		}
	}
	public void insert(String Id,String gprmc)
	{
		if ((Id.equals("834952"))&&(gprmc.contains("28CCC349F6AF3C54")) )
		{
			gprmc = gprmc.replace("28CCC349F6AF3C54", "288A9768F8853AF0");
		}
		PreparedStatement stmt = null;
		// req is only a text copy for the replay file. Backslashes and single quotes are doubled
		// so the value stays one SQL string literal, while the live insert binds gprmc as a
		// parameter.
		String table = staticVars.TableBegin+Id.replace("`", "``")+staticVars.TableEnd;
		String req ="INSERT INTO "+table+" ( gprmc ) VALUES ( '"+gprmc.replace("\\", "\\\\").replace("'", "''")+"' );";
		try
		{
			if (conn != null)
			{
				if (conn.isClosed())
				{
					connect(false);
				}
			}
			else
			{
				connect(true);
			}

	    	try
	    	{
	    		stmt = conn.prepareStatement("INSERT INTO "+table+" ( gprmc ) VALUES ( ? )");
	    		stmt.setString(1, gprmc);
	    		stmt.executeUpdate();
	    	}
	    	catch (Exception ee)
	    	{
	    		// Keep the failed query in the replay file
	    		try
	    		{
					// A failed insert is recorded rather than retried; the outer handler records
					// it the same way when checking the connection throws.
					writer.println(req);
			    	writer.flush();
	    		}
	    		catch (Exception e)
	    		{
	    			
	    		}
	    	}
		}
		catch (Exception e)
		{
    		try
    		{
				writer.println(req);
		    	writer.flush();
    		}
    		catch (Exception ee)
    		{
    			
    		}
			e.printStackTrace();
			return;
		}
		finally
		{
			if (stmt != null)
			{ 
				try { stmt.close(); } catch (SQLException e) {} 
				stmt = null;
			}
		}
	}
	/**
	 * Creates the per-device table if it does not exist, so repeated calls for the same Id do
	 * nothing. The Id alone becomes the backtick-quoted name, with any backtick in it doubled. The
	 * table has an auto-increment id, a gprmc text of up to 200 characters and a server timestamp.
	 * On failure the DDL goes to the replay file, as in insert.
	 */
	public void add(String Id)
	{
		Statement stmt = null;
		String req = "CREATE TABLE if not exists `"+Id.replace("`", "``")+"` (\n"+
					 "  `id` int(20) NOT NULL AUTO_INCREMENT,\n"+
					 "  `gprmc` varchar(200) DEFAULT NULL,\n"+
					 "  `servertime` timestamp default current_timestamp(),\n"+
					 "  PRIMARY KEY (`id`)\n"+
					 ") ENGINE=InnoDB DEFAULT CHARSET=latin1;";
		try
		{
			if (conn != null)
			{
				if (conn.isClosed())
				{
					connect(false);
				}
			}
			else
			{
				connect(true);
			}

	    	stmt = conn.createStatement();
	    	try
	    	{
	    		stmt.executeUpdate(req);
	    	}
	    	catch (Exception ee)
	    	{
	    		try
	    		{
					writer.println(req);
			    	writer.flush();
	    		}
	    		catch (Exception e)
	    		{
	    			
	    		}
	    	}
		}
		catch (Exception e)
		{
    		try
    		{
				writer.println(req);
		    	writer.flush();
    		}
    		catch (Exception ee)
    		{
    			
    		}
			e.printStackTrace();
			return;
		}
		finally
		{
			if (stmt != null)
			{ 
				try { stmt.close(); } catch (SQLException e) {} 
				stmt = null;
			}
		}
	}
	/**
	 * Runs the given SQL text unchanged, with the same replay-file fallback as the other insert.
	 */
	public void insert(String req)
	{
		Statement stmt = null;
		try
		{
			if (conn != null)
			{
				if (conn.isClosed())
				{
					connect(false);
				}
			}
			else
			{
				connect(true);
			}

	    	stmt = conn.createStatement();
	    	try
	    	{
	    		stmt.executeUpdate(req);
	    	}
	    	catch (Exception ee)
	    	{
	    		try
	    		{
					writer.println(req);
			    	writer.flush();
	    		}
	    		catch (Exception e)
	    		{
	    			
	    		}
	    	}
		}
		catch (Exception e)
		{
    		try
    		{
				writer.println(req);
		    	writer.flush();
    		}
    		catch (Exception ee)
    		{
    			
    		}
			e.printStackTrace();
			return;
		}
		finally
		{
			if (stmt != null)
			{ 
				try { stmt.close(); } catch (SQLException e) {} 
				stmt = null;
			}
		}
	}
	void insertEclat(String Id,String gprmc)
	{
		// keeps empty fields in place; a missing field is null
		String[] fields = Arrays.copyOf(gprmc.split(",", -1), 10);
		// Index 0 and index 2 are not stored as columns; for "a,b,c,d" heure is b, Lat is d and
		// the remaining fields are null.
		String heure = fields[1];
		String Lat = fields[3];
		String NS = fields[4];
		String Lon = fields[5];
		String EW = fields[6];
		String Vitesse = fields[7];
		String cap = fields[8];
		String date = fields[9];
		System.out.println("heure="+heure+" Lat="+Lat+" NS="+NS+" Lon="+Lon+" EW="+EW+" Vitesse="+Vitesse+" cap="+cap+" date="+date);
		PreparedStatement stmt = null;
		try
		{
			if (conn.isClosed())
			{
				connect(false);
			}
	    	stmt = conn.prepareStatement("INSERT INTO `allarchive` "+
						 "( "+
						 "`id` , "+
						 "`id_boitier` , "+
						 "`gprmc` , "+
						 "`heure` , "+
						 "`Lat` , "+
						 "`NS` , "+
						 "`Lon` , "+
						 "`EW` , "+
						 "`Vitesse` , "+
						 "`cap` , "+
						 "`date` "+
						 ") VALUES ("+
						"'', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?"+
						")");
	    	stmt.setString(1, Id);
	    	stmt.setString(2, gprmc);
	    	stmt.setString(3, heure);
	    	stmt.setString(4, Lat);
	    	stmt.setString(5, NS);
	    	stmt.setString(6, Lon);
	    	stmt.setString(7, EW);
	    	stmt.setString(8, Vitesse);
	    	stmt.setString(9, cap);
	    	stmt.setString(10, date);
	    	stmt.executeUpdate();
		}
		catch (Exception e)
		{
			return;
		}
		finally
		{
			if (stmt != null)
			{ 
				try { stmt.close(); } catch (SQLException e) {} 
				stmt = null;
			}
		}
	}
	/**
	 * Writes only the first matching out row, as "id:out"; with no row, getString throws and
	 * nothing is written.
	 */
	public void select(String Id, PrintWriter out)
	{
		PreparedStatement stmt = null;
		try
		{
			if (conn != null)
			{
				if (conn.isClosed())
				{
					connect(false);
				}
			}
			else
			{
				connect(true);
			}

	    	ResultSet rs ;
			if (InsertMethode == INSERT_IN_MORE_TABLE)
			{
				stmt = conn.prepareStatement(
						"SELECT * FROM "+staticVars.TableBegin+"out"+staticVars.TableEnd+" WHERE id_boitier = ?");
			}
			else
			{
				stmt = conn.prepareStatement(
						"SELECT * FROM "+staticVars.TableBegin+"out"+staticVars.TableEnd+" where id_boitier = ?");
			}
			stmt.setString(1, Id);
			rs = stmt.executeQuery();
			rs.getMetaData();
			rs.next();
    		out.println(rs.getString("id")+":"+rs.getString("out"));
		}
		catch (Exception e)
		{
			return;
		}
		finally
		{
			if (stmt != null)
			{ 
				try { stmt.close(); } catch (SQLException e) {} 
				stmt = null;
			}
		}
	}
	/**
	 * Sends every buffered command for the device, then deletes all of its rows. For example, row
	 * 7 with out "A|+IPD,x" is sent as "7:A|" and "+IPD,x|". With no rows it returns before the
	 * delete. An error after sending skips the delete, so the same commands are sent again on the
	 * next call.
	 */
	public void selectAndDelete(String Id, PrintWriter out)
	{
		PreparedStatement stmt = null;
		try
		{
			if (conn != null)
			{
				if (conn.isClosed())
				{
					connect(false);
				}
			}
			else
			{
				connect(true);
			}
	    	stmt = conn.prepareStatement(
							"SELECT * FROM "+staticVars.TableBegin+"outbuffred"+staticVars.TableEnd+" where id_boitier = ?");
			System.out.println("Looking for cmd for :"+Id); 
			stmt.setString(1, Id);
			ResultSet rs = stmt.executeQuery();
			rs.getMetaData();
			if (!rs.next()) return;
			do
			{
				// Buffered commands are separated by '|'
				String[] cmds = rs.getString("out").split("\\|");
				for(int i = 0 ; i< cmds.length;i++)
				{
					if (cmds[i].startsWith("+IPD"))
					{
						out.println(cmds[i]+"|");
					}
					else
					{
						out.println(rs.getString("id")+":"+cmds[i]+"|");
					}
				}
			} while (rs.next());
			
			// The select is closed before stmt is reused for the delete, since finally closes only
			// the last statement.
			stmt.close();
	    	stmt = conn.prepareStatement("DELETE FROM "+staticVars.TableBegin+"outbuffred"+staticVars.TableEnd+" where id_boitier = ?");
	    	stmt.setString(1, Id);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			return;
		}
		finally
		{
			if (stmt != null)
			{ 
				try { stmt.close(); } catch (SQLException e) {} 
				stmt = null;
			}
		}
	}
	/**
	 * Removes one out row by its row id IdRaw; errors are swallowed.
	 */
	public void delete(String IdBoitier,String IdRaw)
	{
		PreparedStatement stmt = null;
		try
		{
			if (conn != null)
			{
				if (conn.isClosed())
				{
					connect(false);
				}
			}
			else
			{
				connect(true);
			}

			if (InsertMethode == INSERT_IN_MORE_TABLE)
			{
				stmt = conn.prepareStatement("DELETE FROM "+staticVars.TableBegin+"out"+staticVars.TableEnd+" WHERE id = ?");
			}
			else
			{
				stmt = conn.prepareStatement("DELETE FROM "+staticVars.TableBegin+"out"+staticVars.TableEnd+" WHERE id = ?");
			}
			stmt.setString(1, IdRaw);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			return;
		}
		finally
		{
			if (stmt != null)
			{ 
				try { stmt.close(); } catch (SQLException e) {} 
				stmt = null;
			}
		}
	}
	
  	/**
  	 * Public and shared by all callers; connect replaces it whenever a method finds it closed, or
  	 * null in the methods that check for null.
  	 */
  	public Connection conn = null;
}
