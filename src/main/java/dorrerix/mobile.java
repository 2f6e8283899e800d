/*
 * Holds an alias, an integer Matricule and a status; any non-zero status counts as online.
 */
package dorrerix;

public class mobile 
{
	public String Alias = "";
	public int Matricule = 0;
	public int status = 0;
	public boolean isOnline()
	{
		if (status != 0) return true;
		return false;
	}
}
