/*
 * Builds one time-price profile per trading session from a stream of ticks, walking the data
 * series bar by bar. onTick filters ticks against the current session window, and once a tick
 * reaches the next boundary it calls updateSession to move on. updateSession derives the session
 * start and end from the bar at sessionIndex, splitting it for evening sessions, custom ranges or
 * session breaks. It then picks or creates the profile for that start. Profiles and optional
 * volume profiles are kept in maps keyed by session start, so a session seen again is reused.
 */
package app.tpo;

import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.sdk.common.TickOperation;
import com.melsanex.platform.sdk.common.Util;

import footprint.FootprintBar;

import java.util.HashMap;
import java.util.Map;

/** Handles building of TpoProfile for a specific trading session */
class SessionTracker implements TickOperation {
	SessionTracker(TpoStudy study, int sessionIndex, DataSeries series, boolean metaSeries) {
		this.study = study;
		this.dataSeries = series;
		this.instrument = series.getInstrument();
		this.useRth = metaSeries;
		this.sessionIndex = sessionIndex;
		updateSession();
	}

	void stop() {
		stopped = true;
	}

	@Override
	public void onTick(Tick tick) {
		if (stopped) return;
		// Ticks before the session start are dropped, and so are ticks between the session end and
		// nextBoundary, which fall in the gap between sessions.
		if (tick.getTime() < sessionStart) return;
		if (tick.getTime() >= sessionEnd) {
			if (tick.getTime() < nextBoundary) return;
			// After a split or an evening half the next session comes from the same bar, so the
			// index advances only after a full session.
			if (!splitSession && !eveningSession) sessionIndex++;
			updateSession();
			// A tick that still falls outside the new session is dropped.
			if (tick.getTime() >= tpoProfile.getEndTime() || tick.getTime() < sessionStart) return;
		}
		if (tpoProfile == null) this.updateSession();
		tpoProfile.addTick(tick);
		if (volumeProfile != null) volumeProfile.addTick(tick);
	}

	void updateSession() {
		Settings settings = study.getSettings();
		if (settings == null) return;
		if (study.chartBarSize == null) return;
		int tpoPeriod = settings.getInteger("subInterval", 30);
		int ibRange = settings.getInteger("ibRange", 2);
		int orRange = settings.getInteger("openRange", 2);
		boolean showVP = settings.getBoolean("showVP", false);
		BarSize barSize = dataSeries.getBarSize();
		if (barSize == null) return;
		int i = sessionIndex;
		long barStart = dataSeries.getStartTime(i);
		long barEnd = dataSeries.getEndTime(i);
		boolean continueFromPrev = false;
		// This is the regular half of a split daily bar: it runs over the bar itself, and the next
		// boundary is the evening start found at the bar's midpoint.
		if (eveningSession) {
			sessionStart = Util.getStartOfBar(barStart, barEnd, instrument, study.chartBarSize, true);
			sessionEnd = Util.getEndOfBar(barStart, barEnd, instrument, study.chartBarSize, true);
			nextBoundary = instrument.getStartOfEveningSession(barStart + ((barEnd - barStart) / 2));
			eveningSession = false; // we did half, now we need to do the regular session
		}
		else if (study.eveningSessions && !useRth && study.chartBarSize.getIntervalMinutes() == 1440) {
			// A daily chart interval is split into two separate sessions: the evening session and the regular session
			long prevSessionStart = sessionStart;
			// The evening session is looked up at the bar's midpoint and moved back one day
			// (86,400,000 ms); it ends where the bar's regular session starts.
			sessionStart = instrument.getStartOfEveningSession(barStart + ((barEnd - barStart) / 2)) - (24 * 3600 * 1000);
			sessionEnd = Util.getStartOfBar(barStart, barEnd, instrument, study.chartBarSize, true);
			// Both ends move forward a day at a time until the start passes the previous one, so
			// the new session follows the last.
			while (sessionStart <= prevSessionStart) {
				sessionStart += 24 * 3600 * 1000;
				sessionEnd += 24 * 3600 * 1000;
			}
			nextBoundary = sessionEnd;
			eveningSession = true;
			study.eveningSessionStarts.add(sessionStart);
		}
		else {
			if (customRange) {
				long barEndTime = Util.getEndOfBar(barStart, barEnd, instrument, study.chartBarSize, useRth);
				if (barEndTime <= sessionEnd) return; // in this case just keep processing ticks until we run up against the session end time
				else customRange = false;
			}
			long barStartTime = Util.getStartOfBar(barStart, barEnd, instrument, study.chartBarSize, useRth);
			int count = study.customRanges.size();
			long[] csr = null;
			// Among custom ranges covering the bar start the enclosing one wins: with [10,20) and
			// [5,30) both covering 12, [5,30) is chosen in either order.
			for(int j=0; j<count; j++) {
				long[] range = study.customRanges.get(j);
				if (range[0] <= barStartTime && range[1] > barStartTime) {
					if (csr == null) csr = range;
					else if (range[0] <= csr[0] && range[1] >= csr[1]) csr = range;
				}
			}
			if (csr != null) {
				customRange = true;
				sessionStart = csr[0];
				sessionEnd = csr[1];
				// The last session of a bar size that is not fixed is left open-ended
				if (!barSize.isFixedSize() && sessionIndex >= dataSeries.size() - 1) sessionEnd = Long.MAX_VALUE;
				updateNextBoundary();
			}
			// The new profile continues from the previous one only for a split that no custom
			// range took over.
			continueFromPrev = (splitSession && !customRange);
			if (!customRange) {
				if (splitSession) {
					// The next part of a split bar starts where the last part ended and runs to
					// the next break or to the bar end.
					sessionStart = sessionEnd;
					sessionEnd = Util.getEndOfBar(barStart, barEnd, instrument, study.chartBarSize, useRth);
					long splitTime = 0;
					for(long splitBreak : study.sessionBreaks) {
						if (splitBreak > sessionStart && splitBreak < sessionEnd) {
							splitTime = splitBreak;
							break;
						}
					}
					if (splitTime != 0) {
						sessionEnd = splitTime;
						nextBoundary = sessionEnd;
						splitSession = true;
					}
					else {
						splitSession = false;
						// The last session of a bar size that is not fixed is left open-ended
						if (!barSize.isFixedSize() && sessionIndex >= dataSeries.size() - 1) sessionEnd = Long.MAX_VALUE;
						updateNextBoundary();
					}
				}
				else {
					// Check for a split
					long splitTime = 0;
					// Only the first break found strictly inside the bar is used.
					for(long splitBreak : study.sessionBreaks) {
						if (splitBreak > barStart && splitBreak < barEnd) {
							splitTime = splitBreak;
							break;
						}
					}
					if (splitTime != 0) {
						sessionStart = Util.getStartOfBar(barStart, barEnd, instrument, study.chartBarSize, useRth);
						sessionEnd = splitTime;
						nextBoundary = sessionEnd;
						splitSession = true;
					}
					else {
						sessionStart = Util.getStartOfBar(barStart, barEnd, instrument, study.chartBarSize, useRth);
						sessionEnd = Util.getEndOfBar(barStart, barEnd, instrument, study.chartBarSize, useRth);
						splitSession = false;
						// The last session of a bar size that is not fixed is left open-ended
						if (!barSize.isFixedSize() && sessionIndex >= dataSeries.size() - 1) sessionEnd = Long.MAX_VALUE;
						updateNextBoundary();
					}
				}
			}
		}
		// A session start seen before takes back its stored profile instead of building a new one,
		// and a warning is raised.
		if (profiles.containsKey(sessionStart)) {
			tpoProfile = profiles.get(sessionStart);
			// The profile left is finished, the one taken up again takes trades.
			FootprintBar vp = showVP ? volumeProfiles.get(sessionStart) : null;
			if (volumeProfile != null && volumeProfile != vp) volumeProfile.setFinished(true);
			if (vp != null) vp.setFinished(false);
			volumeProfile = vp;
			study.warning("TPO profile already computed for: " + Util.formatMMDDYYYYHHMM(sessionStart));
		}
		else {
			TpoProfile prevProfile = tpoProfile;
			// The period setting is in minutes, so the default 30 becomes 1,800,000 ms.
			tpoProfile = new TpoProfile(sessionStart, sessionEnd, (int)(tpoPeriod * 60_000l), instrument, study.priceStep, ibRange, orRange, Util.compare(settings.getValue("pocType"), "VOLUME"));
			if (continueFromPrev && prevProfile != null) tpoProfile.continueFrom(prevProfile.getOriginTime());
			if (volumeProfile != null) volumeProfile.setFinished(true);
			volumeProfile = showVP ? new FootprintBar(sessionStart, sessionEnd, instrument, study.priceStep) : null;
			profiles.put(sessionStart, tpoProfile);
			if (showVP) volumeProfiles.put(sessionStart, volumeProfile);
		}
	}

	/**
	 * Sets nextBoundary to the first chart bar start at or after the session end, stepping one bar
	 * size at a time; for the open last bar of a size that is not fixed it is the session end
	 * itself.
	 */
	void updateNextBoundary() {
		BarSize barSize = dataSeries.getBarSize();
		if (barSize == null) return;
		if (!barSize.isFixedSize() && sessionIndex >= dataSeries.size() - 1) {
			nextBoundary = sessionEnd;
		}
		else {
			long tstart = sessionStart + study.chartBarSize.getSizeMillis();
			long tend = sessionEnd + study.chartBarSize.getSizeMillis();
			nextBoundary = Util.getStartOfBar(tstart, tend, instrument, study.chartBarSize, useRth);
			// Advance until the next bar starts at or after the session end
			while (nextBoundary < sessionEnd) {
				tstart += study.chartBarSize.getSizeMillis();
				tend += study.chartBarSize.getSizeMillis();
				nextBoundary = Util.getStartOfBar(tstart, tend, instrument, study.chartBarSize, useRth);
			}
		}
	}

	DataSeries dataSeries;
	Instrument instrument;
	boolean useRth, splitSession = false, customRange = false, eveningSession = false, stopped = false;
	int sessionIndex;
	long sessionStart, sessionEnd, nextBoundary;
	TpoProfile tpoProfile;
	FootprintBar volumeProfile;
	final TpoStudy study;

	/**
	 * Keyed by session start time in milliseconds.
	 */
	Map<Long, TpoProfile> profiles = new HashMap();
	Map<Long, FootprintBar> volumeProfiles = new HashMap();
}
