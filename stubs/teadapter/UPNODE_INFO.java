/*
 * Stand-in for the TongEasy client library (teadapter): the upper nodes a TE_tpinit may reach.
 */
package teadapter;

public class UPNODE_INFO {
	public String[] UName = new String[4];
	public int[] UPort = new int[4];
}
