/*
 * Starts the server. An optional first argument replaces the config path. The collector is then
 * built, which reads the config once in its constructor, and started. Next the database connection
 * is opened, and the process exits if that fails. When the config named an MQTT broker, a client
 * with automatic reconnect connects, waits for completion and publishes a start message; any
 * failure leaves mqttClientEnabled false. Last, the device listener and the command listener
 * threads start.
 */
package dorrerix;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public class Main 
{
	public static dataBase myDataBase;
	public static MqttAsyncClient client;
	/**
	 * Set to false before the MQTT attempt and to true only after the start message is published.
	 */
	public static Boolean mqttClientEnabled;
	
	public static void main(String[] args)
	{
		System.out.println("ALPHA GprsServer Version 0.3.1b\nCopyright (C) Vendor.  All rights reserved.\nsee http://www.vendor.example/ for details.\n");
		if (args.length>=1)
		{
			staticVars.configPath=args[0];
			System.out.println("configPath="+staticVars.configPath);
		}
		new collector().start();
		myDataBase = new dataBase();
		if (!myDataBase.connect(true))
		{
			System.exit(0);
		}

		mqttClientEnabled = false;
		try {
			if (staticVars.Mqtt_Broker_Enabled)
			{
				System.out.println("Connecting to: "+staticVars.Mqtt_Broker);
				client = new MqttAsyncClient(staticVars.Mqtt_Broker, staticVars.ServerID); 
				MqttConnectOptions options = new MqttConnectOptions();
				options.setCleanSession(true);
				options.setUserName(staticVars.Mqtt_User);
				options.setPassword(staticVars.Mqtt_Pass.toCharArray());
				options.setAutomaticReconnect(true);

				IMqttToken token = client.connect(options);
				token.waitForCompletion();

				client.publish(staticVars.Mqtt_Topic, "ws connection started..!".getBytes(), 0, false);
				System.out.println("Connected to MQTT.");
				mqttClientEnabled = true;

			}
		} 
		catch (Exception ee)
		{
			mqttClientEnabled=false;
			ee.printStackTrace();
		}
		new server();
		new commande();
	}

}
