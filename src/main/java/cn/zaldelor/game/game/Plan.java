/*
 * Holds a long date-time value and a 16-bit work code with an 11-bit id above a 5-bit type.
 */
package cn.zaldelor.game.game;

public class Plan
{
	private long datetime;
	private short work;
	
	public long getDatetime() {
		return datetime;
	}
	
	public void setDatetime(long datetime) {
		this.datetime = datetime;
	}
	
	public int getWork() {
		return work;
	}
	
	public void setWork(int work) {
		this.work = (short)work;
	}
	
	public void setWork(int id , int type) {
		// type is not masked, so it must fit 0..31; id 3 with type 2 gives 98.
		work = (short)((id<<5)|(type));
	}
	
	public int getWorkId() {
		return (work>>5)&0x7ff;
	}
	
	public int getWorkType() {
		return work&0x1f;
	}

}
