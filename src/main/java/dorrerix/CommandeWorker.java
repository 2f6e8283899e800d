/*
 * Serves one command connection on its own thread. The constructor records the start time and
 * starts the thread. run then opens a line reader and an auto-flushing writer on the socket and
 * reads lines one at a time. Each non-empty line is logged, answered with "#" when it starts with
 * "#" or "+", and passed to traiterMsg. A read error or end of stream marks the worker dead, drops
 * both streams and closes the socket.
 */
package dorrerix;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

public class CommandeWorker extends Thread 
{
	public Socket client;
	/**
	 * Set at construction and reset on every line read, so it holds the time of the last activity.
	 */
	long timeBegin ;
	
	BufferedReader in = null;
	PrintWriter out = null;
	
	/**
	 * Cleared on a stream or read failure; nothing here sets it back to true.
	 */
	boolean this_isAlive = true;
	String Id = null;
	int index = -1;
	int myIndex;
	CommandeWorker(Socket client , int MyIndex)
	{
		this.client = client;
		myIndex = MyIndex;
		timeBegin = System.currentTimeMillis();
		start();

	}
	String UID="*";
	@Override
	public void run()
	{
		// Peer address plus connect time in milliseconds, used as the prefix of every line logged
		// for this connection.
		UID = ""+this.client.getInetAddress()+" "+System.currentTimeMillis();
		System.out.println("connect from : "+UID);
		try 
		{
			in = new BufferedReader(new InputStreamReader(client.getInputStream()));
			out = new PrintWriter(client.getOutputStream(), true);
	
		}
		catch (Exception e) 
		{
			this_isAlive =false;
			try 
			{
				client.close();
			}catch(Exception ee){}
			this.stop();
		}

		String str;
		while(true)
		{
			try 
			{
				while(true)
				{
					str = in.readLine();
					if (str != null)
					{
						timeBegin = System.currentTimeMillis();
						System.out.println(UID+"\t"+str);	
						if (str.length()>0)
						{
							if (str.startsWith("#")||str.startsWith("+"))
							{
								// The acknowledgement goes out before traiterMsg runs, so it is
								// sent even when traiterMsg then closes the connection.
								out.println("#");
								out.flush();
							}
							traiterMsg(str);
						}
					}
					else
					{
						// the client closed the connection
						throw new EOFException();
					}
					// Waits 100 ms after each line before reading the next.
					this.sleep(100);
				}
			}
			catch (Exception e)
			{
				this_isAlive =false;
				in=null;
				out=null;
				
				try 
				{
					client.close();
				}catch(Exception ee){}
				this.stop();
			}
			
		}
		
	}

	/**
	 * Closes the socket and returns while Id is null, unless the close itself throws. Otherwise it
	 * dispatches on the line prefix, and "$GINIT" leads to getInitPosition.
	 */
	void traiterMsg(String str)
	{
		// Unidentified clients are disconnected
		if (Id==null)
		{
            try 
            {
                client.close();
                return;
            }
            catch (Exception ee) {}
		}
		if (str.startsWith("$GINIT"))
		{
			getInitPosition();
		}
		if (str.startsWith("$CMD%"))
		{
		}
	}
	
	int getIdFromMat(String Mat)
	{
		return -1;
	}
	void getInitPosition()
	{
		String req = "select * from list_last l, groups g where l.id_boitier=g.id_boitier and g.id_user='"+this.Id+"'";
		
	}
}
