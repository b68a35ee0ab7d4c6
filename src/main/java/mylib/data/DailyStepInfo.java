/*
 * Holds one date string with its step count, and clone returns a shallow field copy of the object.
 */
package mylib.data;

/**
 * 日にちごとの歩数データ
 */
public class DailyStepInfo implements Cloneable
{
	public String date;
	public long count;

	public DailyStepInfo(String date, long count)
	{
		this.date = date;
		this.count = count;
	}

	public DailyStepInfo clone() {
		DailyStepInfo ret = null;

		try {
			ret = (DailyStepInfo)super.clone();
		} catch(Exception e) {
			e.printStackTrace();
		}

		return ret;
	}
}
