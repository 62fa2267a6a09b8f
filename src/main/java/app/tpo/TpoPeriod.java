/*
 * Stores the time span, label and outside-hours flag of one period in a block.
 */
package app.tpo;

/** TPO data for a single period */
public class TpoPeriod {
	public TpoPeriod(TpoBlock parent, long startTime, long endTime, String label) {
		TpoProfile tp = parent.getProfile();
		this.start = startTime;
		this.end = endTime;
		this.label = label;
		// Counts periods from the profile start: 3,600,000 ms in with 1,800,000 ms periods gives
		// index 2, stored as a short.
		index = (short)((startTime - tp.getStartTime()) / tp.getPeriodMillis());
	}

	public int getIndex() {
		return index;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	public String getLabel() {
		return label;
	}

	public boolean getOutsideHours() {
		return outsideHours;
	}

	void setOutsideHours(boolean outsideHours) {
		this.outsideHours = outsideHours;
	}

	private long start, end;
	private short index = 0;
	private boolean outsideHours = false;
	private String label;
}
