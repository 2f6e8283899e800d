/*
 * Listens on port 3309 in its own thread, which the constructor starts. Each accepted socket goes
 * to a new CommandeWorker stored in staticVars.cmd. Slots are reused in turn: with a length of 3
 * the indices go 0, 1, 2, 0, replacing the older entry whether or not it is still running. If the
 * port cannot be bound, the thread prints a message and ends.
 */
package dorrerix;

import java.net.ServerSocket;

public class commande  extends Thread 
{
	private ServerSocket server;
	public commande()
	{
		this.start();
	}
	public void run()
	{
		System.out.println("start listenSocket...");
		listenSocket();
	}
	public void listenSocket()
	{


            try 
            {
                server = new ServerSocket(3309);
            }
            catch (Exception e)
            {
               System.out.println("Could not listen on port 3309");
               return;

            }

            int cmdi = 0;
            while(true)
            {
                try 
                {
            	   staticVars.cmd[cmdi]	= new CommandeWorker(server.accept(),cmdi);
                    
                    // The index advances only after a successful accept, so a failed accept leaves
                    // the same slot for the next one.
                    cmdi = (cmdi + 1) % staticVars.cmd.length;
                }
                catch (Exception e)
                {
                	e.printStackTrace();
                       System.out.println("Accept failed");
                }
             }   
	}
}
