/*
 * Keeps the settings in staticVars up to date from a background thread and sweeps the slots of
 * staticVars.w, which server fills with ClientWorker threads. The constructor loads the config
 * file on the caller's thread, so settings are in place before Main goes on. run then repeats a
 * reload check and a slot sweep every 5 seconds. Each step has its own handler, so one failure
 * does not stop the loop.
 */
package dorrerix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.StringTokenizer;

public class collector extends Thread
{
	public collector()
	{
		checkConfigFile(staticVars.configPath);
	}
	/**
	 * lastModified of the config file, now and at the last load; starting at 0 makes the first
	 * check of an existing file load it.
	 */
	long timestamp = 0;
	long lasttimestamp = 0;
	public void run()
	{
		while(true)
		{
			try
			{
				checkConfigFile(staticVars.configPath);
			}
			catch(Exception ee){}
			try
			{
				checkClientSocket();
			}
			catch(Exception ee){}
			try
			{
				sleep(5000);
			}
			catch(Exception ee){}
		}
	}
	
	/**
	 * Frees a slot when its worker is not alive, or when its idle time since timeBegin exceeds
	 * NormalModeTimeOut in mode 1 or Mode2TimeOut in mode 2. For example, with NormalModeTimeOut
	 * 60000 a mode-1 worker idle for 61000 ms is removed and one idle for 59000 ms is kept.
	 * Freeing stops the thread, closes its socket and nulls the slot.
	 */
	private void checkClientSocket()
	{
		boolean isGC = false;
		for(int i = 0 ; i< staticVars.w.length; i++)
		{
			if (staticVars.w[i]!=null)
			{
				try 
				{
					if (!staticVars.w[i].is_Alive())
					{
						staticVars.w[i].stop();
						try 
						{
							staticVars.w[i].client.close();
						}catch(Exception ee){}
						staticVars.w[i] = null;
						isGC = true;
					}
					else if ((System.currentTimeMillis()-staticVars.w[i].timeBegin>staticVars.NormalModeTimeOut)&&(staticVars.w[i].mode == 1))
					{
						staticVars.w[i].stop();
						try 
						{
							staticVars.w[i].client.close();
						}catch(Exception ee){}
						staticVars.w[i] = null;
						isGC = true;
					}
					else if ((System.currentTimeMillis()-staticVars.w[i].timeBegin>staticVars.Mode2TimeOut)&&(staticVars.w[i].mode == 2))
					{
						staticVars.w[i].stop();
						try 
						{
							staticVars.w[i].client.close();
						}catch(Exception ee){}
						staticVars.w[i] = null;
						isGC = true;
					} 
				}
				catch(Exception ee){}
				if (staticVars.w[i] != null)
				{
					if (staticVars.w[i].isVEGEO)
					{
						staticVars.w[i].setIsLastTrameNew(false,true);
					}
				}
			}
		}
		// A collection is requested only when this pass freed at least one slot.
		if (isGC)
		{
			System.gc();
		}
	}
	
	/**
	 * Reloads only when the modification time changed; a missing file leaves the current settings
	 * untouched.
	 */
	private void checkConfigFile(String Fichier)
	{
		File f = new File(Fichier);
		if (f.exists())
		{
			timestamp = f.lastModified();
			if (timestamp != lasttimestamp)
			{
				lasttimestamp = timestamp;
				System.out.println("File Modified at "+timestamp);
				try
				{
					FileReader in = new FileReader( f );  
					BufferedReader br = new BufferedReader( in );
					
					// Each line is handled separately, so a bad line prints an error and the rest
					// of the file still loads.
					String ligne = br.readLine();
					while ( ligne != null )
					{  
						traiterLigne(ligne);
						ligne = br.readLine(); 
					}
					in.close();
					in = null;
					br = null;
				}
				catch (Exception ee)
				{
					ee.printStackTrace();
				}
			}
		}
		f = null;
	}
	
	/**
	 * Lines starting with "#" and lines of at most one character are ignored. Others are split on
	 * "=" with a tokenizer that drops empty tokens: "Debug=true" gives Debug and true, "A==b"
	 * gives A and b, and "a=b=c" keeps only b. A line with no value fails in nextToken and only
	 * prints the parse error.
	 */
	private void traiterLigne(String ligne)
	{
		try
		{
			if ((ligne.startsWith("#"))||(ligne.length()<=1))
			{
				
			}
			else
			{
				StringTokenizer st = new StringTokenizer(ligne,"=",false);
				String prop = st.nextToken();
				String value = st.nextToken();
				if (value.equals("\"\"")) 
				{
					value = "";
				} 
				setProp(prop,value);
				System.out.println("prop="+prop+" value="+value);
				st = null;
			}
		}
		catch(Exception ee)
		{
			System.out.println("Error in parsing Config File!");
		}
	}
	
	/**
	 * Names match exactly and case-sensitively, and unknown names are ignored. A non-numeric value
	 * for a numeric key throws into traiterLigne's handler, so that setting keeps its old value.
	 */
	private void setProp(String prop,String value)
	{
		if (prop.equals("DataBaseDriver")) staticVars.DataBaseDriver = value;
		// "=" cannot appear in a value because the tokenizer splits on it, so each "*" in the URL
		// is turned into "=".
		if (prop.equals("DataBaseUrl")) staticVars.DataBaseUrl = value.replace("*", "=");
		if (prop.equals("DataBaseUserName")) staticVars.DataBaseUserName = value;
		if (prop.equals("DataBasePassword")) staticVars.DataBasePassword = value;
		if (prop.equals("ServerPort")) staticVars.ServerPort = Integer.parseInt(value);
		if (prop.equals("Mode1Prefix")) staticVars.Mode1Prefix = value;
		if (prop.equals("Mode2Prefix")) staticVars.Mode2Prefix = value;
		if (prop.equals("NomrmalModeTimeOut")) staticVars.NormalModeTimeOut = Integer.parseInt(value);
		if (prop.equals("Mode2TimeOut")) staticVars.Mode2TimeOut = Integer.parseInt(value);
		if (prop.equals("Debug")) staticVars.Debug = value.equals("true");
		
		if (prop.equals("APIKey")) staticVars.API_KEY = value;
		if (prop.equals("APIKey2")) staticVars.API_KEY2 = value;
		if (prop.equals("APPEND_ID_RESPONSE")) staticVars.AppendIdResponse = value.equals("true");
		if (prop.equals("kafka_url")) staticVars.kafka_url = value;
		if (prop.equals("AcceptOnlyPrefix")) staticVars.AcceptOnlyPrefix = value;
		// MQTT
		if (prop.equals("MQTT_BROKER"))
		{
			// Naming a broker also switches MQTT on; nothing here switches it off again.
			staticVars.Mqtt_Broker = value;
			staticVars.Mqtt_Broker_Enabled = true;
		}
		if (prop.equals("MQTT_USER")) staticVars.Mqtt_User = value;
		if (prop.equals("MQTT_PASS")) staticVars.Mqtt_Pass = value;
		if (prop.equals("MQTT_ID")) staticVars.ServerID = value;
		if (prop.equals("MQTT_TOPIC")) staticVars.Mqtt_Topic = value;
	}
}
