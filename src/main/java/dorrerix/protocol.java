/*
 * Constant message codes. Every code except SENDTOKEN begins with HEADER "AA": the three frame
 * codes add one digit, and the others add two characters.
 */
package dorrerix;

public class protocol 
{
	public final static String HEADER = "AA";

	public final static String CONNECT = "AA00";
	public final static String ON = "AA01";
	public final static String RESET = "AA02";
	public final static String RESTART = "AA03";

	public final static String TRAME = "AA1";
	public final static String RTTRAME = "AA2";
	public final static String HTRAME = "AA3";

	public final static String SEND = "AA04";
	public final static String SENDTOKEN = "%";
	public final static String ACKREQ = "AAAA";
	public final static String ACK = "AA06";
	public final static String TIMERQUEST = "AA07";
	public final static String ACKCMD = "AA08";
	public final static int LENGTH = 52;
}
