/*
 * Holds one step reading as a count, a timestamp, a device time text and a latest value that
 * starts at -1, and clone returns a shallow copy.
 */
package mylib.data;

/**
 * 歩数情報クラス。
 */
public class StepInfo implements Cloneable
{
	private int id;
	public int latestValue = -1;
	public int stepcount = 0;
	public long timestamp = 0;
	public String deviceTime;


	public int getId() {
		return this.id;
	}
	// Overrides the method clone() of Object class.
	public StepInfo clone()
	{
		StepInfo ret = null;

		try {
			ret = (StepInfo)super.clone();
		} catch(Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

}
