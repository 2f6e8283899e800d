/*
 * Holds the server's process-wide settings as mutable static fields, with built-in defaults that
 * stay in force until a config file replaces them. It also holds two arrays of 5000 slots, one for
 * ClientWorker sessions and one for CommandeWorker sessions.
 */
package dorrerix;

public class staticVars 
{
	public static String configPath = "gprsserver.conf";

	// set from the config file by collector.setProp
	public static String DataBaseDriver = "org.mariadb.jdbc.Driver";
	public static String DataBaseUrl = "jdbc:mariadb://127.0.0.1:3306/test";
	public static String DataBaseUserName = "root";
	public static String DataBasePassword = "";
	public static int ServerPort = 5050;
	public static String Mode1Prefix = "";
	public static String Mode2Prefix = "";
	public static int NormalModeTimeOut = 120000;
	public static int Mode2TimeOut = 600000;
	public static boolean Debug = false;
	public static String API_KEY = "";
	public static String API_KEY2 = "";
	public static boolean AppendIdResponse = false;
	public static String kafka_url = "";
	public static String Mqtt_Broker = "";
	public static boolean Mqtt_Broker_Enabled = false;
	public static String Mqtt_User = "";
	public static String Mqtt_Pass = "";
	public static String ServerID = "GprsServer";
	public static String Mqtt_Topic = "gprs";
	public static String AcceptOnlyPrefix = "";

	// what stands around every table name
	public static String TableBegin = "`";
	public static String TableEnd = "`";

	/**
	 * The arrays never grow, so at most 5000 workers of each kind can be held at once.
	 */
	public static ClientWorker[] w = new ClientWorker[5000];
	public static CommandeWorker[] cmd = new CommandeWorker[5000];
}
