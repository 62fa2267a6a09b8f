/*
 * Collects, for one price band of a profile, the time periods in which trades occurred, with
 * total, ask and bid volume. addTick opens a new period when a tick falls past the last one and
 * tells the profile when the block reaches its period limit. It also competes by volume to be the
 * profile's current block. The period list is copied and replaced on each change, never edited in
 * place.
 */
package app.tpo;

import com.melsanex.platform.sdk.common.Tick;

import java.util.ArrayList;
import java.util.List;

/** Holds the TPO periods and volume for one price range (low inclusive, high exclusive) of a profile. */
public class TpoBlock {

	public TpoBlock(TpoProfile parent, float low, float high) {
		this.profile = parent;
		this.low = low;
		this.high = high;
	}

	public boolean isCurrent() {
		return profile.getCurrentBlock() == this;
	}

	public TpoProfile getProfile() {
		return profile;
	}

	public float getLow() {
		return low;
	}

	public float getHigh() {
		return high;
	}

	/** Price is within this block */
	public boolean contains(float price) {
		return price >= low && price < high;
	}

	/** Price of the midpoint of this block */
	public float getMidpoint() {
		// Rounding mode 1 reports the low edge; otherwise the center is rounded by the instrument,
		// for example 10.125 for a 10.00 to 10.25 block.
		if (profile.getRoundingMode() == 1) return low;
		return profile.getInstrument().round((low + high) / 2f);
	}

	void addTick(Tick tick) {
		List<TpoPeriod> periods = this.periods;
		TpoPeriod currentPeriod = periods.size() > 0 ? periods.get(periods.size() - 1) : null;
		if (currentPeriod != null && currentPeriod.getEnd() <= tick.getTime()) currentPeriod = null;

		boolean added = false;

		if (currentPeriod == null) {
			long prevEnd = (currentPeriod == null) ? profile.getStartTime() : currentPeriod.getEnd();
			// Find the next period based on offset
			int idx = (int)((tick.getTime() - profile.getOriginTime()) / profile.getPeriodMillis());
			long pstart = profile.getOriginTime() + profile.getPeriodMillis() * idx;
			long pend = pstart + profile.getPeriodMillis();
			while (pend <= tick.getTime()) {
				pstart = pend;
				pend = pstart + profile.getPeriodMillis();
			}
			String label = profile.createLabel(tick.getTime());
			TpoPeriod tip = new TpoPeriod(this, pstart, pend, label);
			profile.registerLabel(label);
			if (!profile.getInstrument().isInsideTradingHours(tick.getTime(), true)) tip.setOutsideHours(true);
			// This class does not modify a list once getPeriods has returned it.
			List<TpoPeriod> newList = new ArrayList(this.periods);
			newList.add(tip);
			this.periods = newList;
			// Reaching the profile's maximum period count hands the block to completeBlock.
			if (this.periods.size() >= profile.getMaxPeriods()) {
				added = true;
				profile.completeBlock(this);
			}
		}

		// Update volume
		float vol = tick.getVolumeAsFloat();
		// A tick without positive volume counts as 1.
		if (vol <= 0) vol = 1;
		this.volume += vol;

		// Update bid/ask info
		if (tick.isAskTick()) this.askVolume += vol;
		else this.bidVolume += vol; // includes ambiguous trades counted as bid volume

		// Update current block on profile
		if (profile.isTracking()) {
			// While tracking, the current block is the one with the most volume; a block that
			// fills up while not tracking clears it.
			TpoBlock pcb = profile.getCurrentBlock();
			if (pcb == this) return;
			if (pcb == null || pcb.getVolume() < volume) profile.setCurrentBlock(this);
		}
		else if (added) profile.setCurrentBlock(null);
	}

	/**
	 * Drops only a last period that ends after time, then returns the end of the remaining last
	 * period or the profile start. For example, periods ending at 1,800,000 and 3,600,000 with
	 * time 2,000,000 leave one period and return 1,800,000.
	 */
	long trimPeriodsAfter(long time) {
		List<TpoPeriod> periods = this.periods;
		TpoPeriod currentPeriod = periods.size() == 0 ? null : periods.get(periods.size() - 1);
		if (currentPeriod == null || currentPeriod.getEnd() <= time) return currentPeriod == null ? profile.getStartTime() : currentPeriod.getEnd();

		List<TpoPeriod> newList = new ArrayList(this.periods);
		newList.remove(currentPeriod);
		currentPeriod = newList.size() == 0 ? null : newList.get(newList.size() - 1);
		this.periods = newList;
		return currentPeriod == null ? profile.getStartTime() : currentPeriod.getEnd();
	}

	public double getVolume() {
		return volume;
	}

	public double getAskVolume() {
		return askVolume;
	}

	public double getBidVolume() {
		return bidVolume;
	}

	public double getDelta() {
		return askVolume - bidVolume;
	}

	public List<TpoPeriod> getPeriods() {
		return periods;
	}

	public int getPeriodCount() {
		return periods.size();
	}

	private TpoProfile profile;
	private float low, high;
	private double volume = 0, askVolume = 0, bidVolume = 0;
	private List<TpoPeriod> periods = new ArrayList();
}
