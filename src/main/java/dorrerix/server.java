/*
 * Accepts device connections on ServerPort and runs each one in a ClientWorker placed in the first
 * free or dead slot of staticVars.w. If the port cannot be bound, the process exits. Before each
 * accept the thread waits in 5 ms steps until a slot is free, so nothing is accepted while every
 * slot holds a live worker. connectedClients is decremented here whenever a dead worker's slot is
 * reused.
 */
package dorrerix;

import java.net.ServerSocket;

public class server  extends Thread 
{
	private static final String QUEUE_NAME = "TRACKING";
	private ServerSocket server;
	public server()
	{
		this.start();
	}
	public void run()
	{
		System.out.println("start listenSocket...");
		listenSocket();
	}
	public static long nbrbytes = 0;


	public long timeBegin = System.currentTimeMillis();	


	public static int connectedClients = 0;
	public static int lastId = 0;
	
	public void listenSocket()
	{
		try 
		{
			server = new ServerSocket(staticVars.ServerPort);
		}
		catch (Exception e)
		{
           System.out.println("Could not listen on port " + staticVars.ServerPort);
           System.exit(0);
		}
		while(true)
		{
			try 
			{
				while(true)
				{
					int	i = 0;
					// Wait until a worker slot is free
					while ((i = getLowID()) == -1)
					{
						try{Thread.sleep(5);}catch(Exception ee){}
					}
					lastId = i;
					System.out.println(i+"/"+staticVars.w.length);
					staticVars.w[i]	= new ClientWorker(server.accept());
					staticVars.w[i].start();
					System.out.println(i+"/"+staticVars.w.length+"start [ok]");
					try 
					{
						Thread.sleep(10);
					}
					catch(Exception ee){}
				}
			}
			catch (Exception e)
			{
                System.out.println("Accept failed");
            }
		}   
	}
	/**
	 * Scans from index 0, so the lowest usable slot wins. A slot whose worker reports is_Alive
	 * false is cleared and reused, and -1 means every slot holds a live worker.
	 */
	private int getLowID()
	{
		if (lastId>=4999)lastId = 0; 
		
		for(int i = 0 ; i< staticVars.w.length ; i++)
		{
			if (staticVars.w[i] == null)
			{
				return i;
			}
			else
			{
				if (staticVars.w[i].is_Alive() == false )
				{
					connectedClients--;
					staticVars.w[i] = null;
					return i;
				}
			}
		}
		return -1;
		
	}
}
