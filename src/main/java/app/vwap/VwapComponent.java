/*
 * Draws a volume-weighted average price line between a start and an end anchor on a chart, with up
 * to three pairs of deviation bands, and publishes the latest values as chart indicators. Anchor
 * moves, data updates and settings changes run updatePath, then scheduleCalc, then updateBounds.
 * updatePath snaps the anchors to bars in range. scheduleCalc builds a VwapCalculator from ticks
 * on a background thread and swaps it into vwapCalc. updateBounds turns its points into the paths
 * drawVwap paints. In live mode the end anchor follows the last bar. calcRunning and calcAgain,
 * guarded by the component's lock, allow one calculation at a time.
 */
package app.vwap;

import settings.VwapSettings;

import handlers.VwapHandler;
import handlers.ComponentHandler;

import com.melsanex.common.AsyncRunner;
import com.melsanex.common.ColorConstants;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.util.TextPainter;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.FontDefaults;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.ColorInfo;
import com.melsanex.platform.sdk.common.IndicatorInfo;
import com.melsanex.platform.ui.draw.DrawActions;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.ui.draw.DrawSource;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.ResizePoint;
import com.melsanex.platform.ui.draw.component.DrawComponent;
import com.melsanex.platform.ui.draw.component.graph.GraphIndicatorSet;
import com.melsanex.platform.ui.draw.component.graph.TimeAxis;

import config.LineStyle;
import config.SettingsBase;
import points.VwapAnchor;
import settings.DataSettings;

import event.Bar;
import event.Tick2;

import listener.GraphListener;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ContextMenu;
import javafx.scene.input.MouseEvent;

public class VwapComponent extends DrawComponent implements GraphListener {
	/**
	 * The two horizontally draggable time anchors; createAnchors makes them and destroy clears
	 * them.
	 */
	private VwapAnchor startAnchor, endAnchor;
	/**
	 * Bars the anchors snapped to in the last updatePath; both are null when no bar falls in
	 * range, which scheduleCalc and onInstrumentChanged test.
	 */
	private Bar startBar, endBar;
	/**
	 * End time and live flag saved by onDataUpdate so onRecalc can restore the end anchor; 0 means
	 * onDataUpdate has not run.
	 */
	private long lastEndTime = 0;
	private boolean wasLive = false;
	/**
	 * False after the default-point constructor; drawVwap then shows only a label until onMouseUp,
	 * onSettingsChanged or a finished calculation sets it.
	 */
	private boolean ready = false;
	boolean calcRunning = false;
	/** A calculation asked for while one ran: the worker schedules it again when it ends. */
	private boolean calcAgain = false;

	/**
	 * Screen paths rebuilt by updateBounds; a band's paths are null when its line style is
	 * disabled, and drawPath skips null paths.
	 */
	private Path2D vwapPath, upper1Path, lower1Path, upper2Path, lower2Path, upper3Path, lower3Path;
	/**
	 * Areas between a band and the line inside it; set only when that band's line and fill are
	 * both enabled.
	 */
	private Path2D vwap1FillPath, lower1FillPath, vwap2FillPath, lower2FillPath, vwap3FillPath, lower3FillPath;
	/**
	 * Bar size recorded by the last calculation, compared in onInstrumentChanged to detect a
	 * changed bar size.
	 */
	private BarSize barSize;

	/**
	 * Latest finished calculator, replaced whole by the background task and read by updateBounds,
	 * tick and updateIndicator.
	 */
	private VwapCalculator vwapCalc;
	/**
	 * Last published center value; the "vwap" indicator is compared against it, the bands against
	 * the value held in the indicator set.
	 */
	private double lastVwap = 0.0;

	/**
	 * The host must be a Graph. Settings start from two default points, and ready is false, so
	 * only a label is drawn until the first mouse up.
	 */
	public VwapComponent(DrawSource host) {
		this(new VwapSettings(((Graph)host).createPoint(50.0, 50.0), ((Graph)host).createPoint(150.0, 50.0)), (Graph) host);
		ready = false;
	}

	public VwapComponent(VwapSettings settings, Graph graph) {
		super(settings, graph, Enums.Feature.VWAP);
		// Registering as a graph listener is what routes ticks to tick(); destroy removes it.
		if (graph.getListenerSupport() != null) graph.getListenerSupport().addListener(this);
		ready = true;
	}

	@Override
	public String getTypeName() {
		return getString("LBL_VWAP");
	}

	@Override
	public synchronized void destroy() {
		// The listener is removed before base teardown so no further callbacks reach the destroyed
		// component.
		Graph g = getGraph();
		if (g != null && g.getListenerSupport() != null) g.getListenerSupport().removeListener(this);
		super.destroy();
		endAnchor = null;
		startAnchor = null;
	}

	@Override
	public Long getMinTime() {
		// The end anchor can be dragged before the start, so the earlier of the two times is
		// taken; null before the anchors exist.
		if (startAnchor == null || endAnchor == null) return null;
		long startTime = startAnchor.getTime(getGraph());
		long endTime = endAnchor.getTime(getGraph());
		return Util.minLong(startTime, endTime);
	}

	@Override
	public void onDataUpdate() {
		// The end time and live flag are saved first, then live mode is switched on when the range
		// spans the anchor time (start before it, end at or after it), so the end follows new
		// bars.
		lastEndTime = endAnchor.getTime(getGraph());
		wasLive = getSettings().isShowLiveData();
		long anchorTime = getAnchorTime();
		if (startAnchor.getTime(getGraph()) < anchorTime && lastEndTime >= anchorTime) getSettings().setShowLiveData(true);

		updatePath();
		scheduleCalc();
		updateBounds();
		super.onDataUpdate();
	}

	@Override
	public void onRecalc() {
		// Restore live mode if applicable
		if (lastEndTime != 0 && getSettings().isShowLiveData()) {
			getSettings().setShowLiveData(wasLive);
			endAnchor.setTime(wasLive ? getAnchorTime() : lastEndTime);
			endAnchor.updatePosition();
		}
		updatePath();
		scheduleCalc();
		updateBounds();
	}

	@Override
	public ComponentHandler createHandler() {
		return new VwapHandler(this);
	}

	@Override
	public String getDescription() {
		return getString("CMP_VWAP") + " " + Util.formatDate(getStartTime(), "MM/dd/yyyy HH:mm") + " - " + Util.formatDate(getEndTime(), "MM/dd/yyyy HH:mm");
	}

	@Override
	public void addMenuItems(ContextMenu menu, Point p) {
		addStandardMenuItems(menu);

		VwapSettings settings = getSettings();
		// The check item flips live mode on each click.
		addCheckItem(menu, "LBL_SHOW_LIVE_DATA", settings.isShowLiveData(), () -> settings.setShowLiveData(!settings.isShowLiveData()));

		super.addMenuItems(menu, p);
	}

	@Override
	public boolean hitTest(double x, double y) {
		// A hit on any drawn line counts before falling back to the base hit test.
		if (UIUtil.intersects(vwapPath, x, y)) return true;
		if (UIUtil.intersects(upper1Path, x, y)) return true;
		if (UIUtil.intersects(lower1Path, x, y)) return true;
		if (UIUtil.intersects(upper2Path, x, y)) return true;
		if (UIUtil.intersects(lower2Path, x, y)) return true;
		if (UIUtil.intersects(upper3Path, x, y)) return true;
		if (UIUtil.intersects(lower3Path, x, y)) return true;
		return super.hitTest(x, y);
	}

	@Override
	public boolean isVisible(Graph graph) {
		if (graph == null || !isShownIn(graph.getDrawContext())) return false;

		// In live mode the end tracks the newest bar, so the component is visible whenever its
		// start is at or before the time axis maximum.
		if (!getSettings().isShowLiveData()) return super.isVisible(graph);

		TimeAxis ta = graph.getTimeAxis();
		if (ta == null) return false;

		long maxTime = ta.getMaxTime();
		if (getStartTime() > maxTime) return false;
		return true;
	}

	@Override
	public synchronized void refreshOnBars() {
		// The end anchor is advanced to the newest bar before the base refresh.
		snapEndToLastBar();
		super.refreshOnBars();
	}

	@Override
	protected void drawVwap(Graphics2D g) {
		VwapSettings settings = getSettings();
		if (settings == null || destroyed) return;
		// Before the first placement completes, only the component name is drawn in its bounds.
		if (!ready) {
			TextPainter.drawCentered(g, getString("LBL_VWAP"), FontDefaults.getLabelFont(), ColorConstants.GRAY, getBounds());
			return;
		}
		if (vwapPath != null) {
			// The locals are shifted by one: vwapS/vwapC belong to band 1, upper1S/upper1C to band
			// 2 and upper2S/upper2C to band 3. Each fill pair is painted only when both its line
			// and fill are enabled. Fills go first so the lines paint over them.
			LineStyle vwapS = settings.getBand1Line(), upper1S = settings.getBand2Line(), upper2S = settings.getBand3Line();
			ColorInfo vwapC = settings.getBand1Fill(), upper1C = settings.getBand2Fill(), upper2C = settings.getBand3Fill();

			if (vwapS.isEnabled() && vwapC.isEnabled()) {
				g.setColor(vwapC.getColor());
				g.fill(vwap1FillPath);
				g.fill(lower1FillPath);
			}

			if (upper1S.isEnabled() && upper1C.isEnabled()) {
				g.setColor(upper1C.getColor());
				g.fill(vwap2FillPath);
				g.fill(lower2FillPath);
			}

			if (upper2S.isEnabled() && upper2C.isEnabled()) {
				g.setColor(upper2C.getColor());
				g.fill(vwap3FillPath);
				g.fill(lower3FillPath);
			}

			// The center line has its own style, while each upper/lower pair shares its band's
			// line style.
			drawPath(g, vwapPath, settings.getVwapLine());
			drawPath(g, upper1Path, vwapS);
			drawPath(g, lower1Path, vwapS);
			drawPath(g, upper2Path, upper1S);
			drawPath(g, lower2Path, upper1S);
			drawPath(g, upper3Path, upper2S);
			drawPath(g, lower3Path, upper2S);
		}
		else TextPainter.drawCentered(g, getString("LBL_VWAP_LOADING"), FontDefaults.getLabelFont(), ColorConstants.GRAY, getBounds());
		super.drawVwap(g);
	}

	private void drawPath(Graphics2D g, Path2D path, LineStyle style) {
		// A selected component uses the style's selected stroke, and a style with no color falls
		// back to the theme line color.
		if (path == null || style == null || !style.isEnabled()) return;
		g.setStroke(isSelected() ? style.getSelectedStroke() : style.getStroke());
		g.setPaint(style.getColor() == null ? getColors().LINE : style.getColor());
		g.draw(path);
	}

	@Override
	protected void createAnchors() {
		clearResizePoints();
		startAnchor = new VwapAnchor(ResizePoint.ResizeType.EAST_WEST, this, Enums.Coordinate.START);
		endAnchor = new VwapAnchor(ResizePoint.ResizeType.EAST_WEST, this, Enums.Coordinate.END);
		// While live, the end anchor is fixed because it tracks the last bar.
		endAnchor.setMovable(!getSettings().isShowLiveData());
		addResizePoint(startAnchor);
		addResizePoint(endAnchor);
	}

	@Override
	public void onSettingsChanged() {
		super.onSettingsChanged();
		Graph g = getGraph();
		// Nothing is recalculated while the graph is editing this component, so interim setting
		// values start no calculation.
		if (g == null || g.isEditing(this)) return;
		ready = true;
		snapEndToLastBar();
		updatePath();
		scheduleCalc();
		updateLabels();
	}

	/**
	 * Each of the seven indicators is keyed "name:id" with this component's settings id, so
	 * several VWAP components keep separate entries.
	 */
	private void updateLabels() {
		Graph g = getGraph();
		if (g == null) return;
		GraphIndicatorSet gInd = g.getIndicatorSet();
		VwapSettings vwapSettings = getSettings();
		setIndicator(gInd, vwapSettings.getVwapIndicator(), "vwap");
		setIndicator(gInd, vwapSettings.getTop1Indicator(), "top1");
		setIndicator(gInd, vwapSettings.getBottom1Indicator(), "bottom1");
		setIndicator(gInd, vwapSettings.getTop2Indicator(), "top2");
		setIndicator(gInd, vwapSettings.getBottom2Indicator(), "bottom2");
		setIndicator(gInd, vwapSettings.getTop3Indicator(), "top3");
		setIndicator(gInd, vwapSettings.getBottom3Indicator(), "bottom3");
	}

	private void setIndicator(GraphIndicatorSet gInd, IndicatorInfo vwapIndicatorInfo, String name) {
		if (gInd == null) return;
		// An indicator stays in the set only while it is enabled and the component is visible;
		// otherwise its key is removed.
		if (vwapIndicatorInfo.isEnabled() && isVisible(getGraph())) {
			gInd.add(name + ":" + getSettings().getId(), vwapIndicatorInfo);
			updateIndicator(vwapIndicatorInfo, name);
		}
		else gInd.remove(name + ":" + getSettings().getId());
	}

	/**
	 * Returns whether the published value changed. The "vwap" case is computed even when its
	 * indicator is off, so lastVwap keeps tracking; bands stop early when disabled. Nothing is
	 * computed without a graph, a calculator and positive total volume. For example, last point
	 * vwap 100, deviation 2 and band 1 multiplier 1.5 give top1 103 and bottom1 97.
	 */
	private boolean updateIndicator(IndicatorInfo vwapIndicatorInfo, String name) {
		if (vwapIndicatorInfo == null) return false;

		boolean doVwap = Util.compare(name, "vwap");
		if (!doVwap && !vwapIndicatorInfo.isEnabled()) return false;

		Graph g = getGraph();
		if (g == null || vwapCalc == null || vwapCalc.totalVolume <= 0.0) return false;

		double value = 0.0;
		MWInstrument ins = g.getInstrument();
		VwapPoint lastPoint = (VwapPoint) Util.last(vwapCalc.points);
		VwapSettings s = getSettings();
		GraphIndicatorSet gInd = g.getIndicatorSet();

		switch(name) {
			// The center uses the calculator's running totals; the bands use the last point's vwap
			// plus or minus deviation times the band multiplier.
			case "vwap": value = vwapCalc.totalPriceVolume / vwapCalc.totalVolume;
				break;
			case "top1": value = lastPoint.vwap + lastPoint.deviation * s.getBand1Multiplier();
				break;
			case "bottom1": value = lastPoint.vwap - lastPoint.deviation * s.getBand1Multiplier();
				break;
			case "top2": value = lastPoint.vwap + lastPoint.deviation * s.getBand2Multiplier();
				break;
			case "bottom2": value = lastPoint.vwap - lastPoint.deviation * s.getBand2Multiplier();
				break;
			case "top3": value = lastPoint.vwap + lastPoint.deviation * s.getBand3Multiplier();
				break;
			case "bottom3": value = lastPoint.vwap - lastPoint.deviation * s.getBand3Multiplier();
				break;
		}
		// Rounding by the instrument before comparing means changes below its precision do not
		// count as changes.
		value = ins.round(value);

		double lastVal = lastVwap;
		String id = name + ":" + s.getId();
		if (!doVwap) lastVal = Util.toDouble(gInd.getValue(id));

		if (value == lastVal) return false;

		// The indicator set is written only when the indicator is enabled, while lastVwap is
		// updated regardless.
		if (vwapIndicatorInfo.isEnabled()) gInd.setValue(id, value);
		if (doVwap) lastVwap = value;
		return true;
	}

	/**
	 * Acts only in live mode. The end anchor moves to the newest bar only when that bar starts
	 * after both anchors, so it never moves backwards or before the start.
	 */
	protected void snapEndToLastBar() {
		Graph g = getGraph();
		if (g == null || !getSettings().isShowLiveData()) return;
		Bar lastBar = g.getLastBar();
		if (lastBar == null) return;
		if (lastBar.getStartTime() > endAnchor.getTime(g) && lastBar.getStartTime() > startAnchor.getTime(g)) {
			endAnchor.setTime(lastBar.getStartTime());
			endAnchor.updatePosition();
			endBar = lastBar;
		}
	}

	@Override
	public void syncAnchors() {
		// live holds the negated live setting, which is the movability the end anchor should have.
		boolean live = !getSettings().isShowLiveData();
		// When live mode changed since the anchor's movability was set, the end anchor first jumps
		// to the last bar's time and position.
		if (live != endAnchor.isMovable()) {
			Graph g = getGraph();
			DrawContext ctx = g.getDrawContext();
			Bar lastBar = g.getLastBar();
			if (lastBar != null) {
				endAnchor.setTime(lastBar.getStartTime());
				endAnchor.setX(lastBar.getX(ctx.getXOffset(), ctx.getBarWidth()));
			}
			endAnchor.setMovable(live);
		}
		// Every resize point is repositioned and invalidated, then paths, bounds, the calculation
		// and the labels are all refreshed.
		for (ResizePoint p : (List<ResizePoint>) getResizePoints()) {
			if (p instanceof VwapAnchor) ((VwapAnchor)p).updatePosition();
			p.invalidate();
		}
		updatePath();
		updateBounds();
		scheduleCalc();
		updateLabels();
	}

	@Override
	public void clearLabels() {
		// All seven keys are removed whatever their enabled state, since updateLabels may have
		// added any of them.
		GraphIndicatorSet gInd = getGraph().getIndicatorSet();
		Object o = getSettings().getId();
		gInd.remove("vwap:" + o);
		gInd.remove("top1:" + o); gInd.remove("bottom1:" + o);
		gInd.remove("top2:" + o); gInd.remove("bottom2:" + o);
		gInd.remove("top3:" + o); gInd.remove("bottom3:" + o);
	}

	@Override
	public void onPointDragged(ResizePoint point) {
		super.onPointDragged(point);
		updatePath();
		// After updatePath finds the bars, the dragged anchor snaps to the start of its bar.
		moveAnchorToBar(point);
		updateBounds();
	}

	private void moveAnchorToBar(ResizePoint point) {
		if (point == startAnchor && startBar != null) {
			startAnchor.setTime(startBar.getStartTime());
			startAnchor.updatePosition();
		}
		else if (point == endAnchor && endBar != null) {
			endAnchor.setTime(endBar.getStartTime());
			endAnchor.updatePosition();
		}
	}

	@Override
	public void onPointReleased(ResizePoint point) {
		super.onPointReleased(point);
		Graph g = getGraph();
		// Only releasing the end anchor matters. Dropping it on the last bar, or past all bars,
		// turns live mode on; anywhere else turns it off. The change goes through
		// DrawActions.perform.
		if (g == null || isDestroyed() || point != endAnchor) return;

		Bar bar = g.getBarAtX((int) endAnchor.getX());
		if (bar == null) bar = g.getLastBar();
		if (bar == null) return;

		VwapSettings s = getSettings();
		if (bar == g.getLastBar()) {
			if (!s.isShowLiveData()) DrawActions.perform(this, () -> s.setShowLiveData(true));
		}
		else if (s.isShowLiveData()) DrawActions.perform(this, () -> s.setShowLiveData(false));
	}

	@Override
	public void tick(Tick2 tick) {
		VwapSettings s = getSettings();
		if (s == null || vwapCalc == null) return;
		// Ticks reach the current calculator only in live mode. A label change triggers
		// refreshOnBars, which also extends the end anchor to a new bar.
		if (s.isShowLiveData()) {
			vwapCalc.onTick(tick);
			// A run under way builds its calculator from the bars before this tick: it runs once more.
			synchronized (this) { if (calcRunning) calcAgain = true; }
			if (hasLabelChanges()) refreshOnBars();
		}
	}

	/**
	 * Updates every indicator and reports whether any of them changed.
	 */
	private boolean hasLabelChanges() {
		VwapSettings s = getSettings();
		if (s == null) return false;
		boolean changed = false;
		if (updateIndicator(s.getVwapIndicator(), "vwap")) changed = true;
		if (updateIndicator(s.getTop1Indicator(), "top1")) changed = true;
		if (updateIndicator(s.getBottom1Indicator(), "bottom1")) changed = true;
		if (updateIndicator(s.getTop2Indicator(), "top2")) changed = true;
		if (updateIndicator(s.getBottom2Indicator(), "bottom2")) changed = true;
		if (updateIndicator(s.getTop3Indicator(), "top3")) changed = true;
		if (updateIndicator(s.getBottom3Indicator(), "bottom3")) changed = true;
		return changed;
	}

	@Override
	public void onInstrumentChanged() {
		Graph g = getGraph();
		if (g == null) return;
		// The snapped bars are reset when none were found yet or the bar size differs from the
		// last calculation's. updatePath then sees them null and schedules a new calculation.
		if (startBar == null || !Util.compare(g.getBarSize(), barSize)) {
			endBar = startBar = null;
			updatePath();
			updateLabels();
		}
	}

	@Override
	public void onMouseUp(MouseEvent e) {
		super.onMouseUp(e);

		Graph g = getGraph();
		VwapSettings s = getSettings();
		if (g == null || s == null) return;
		// On the first mouse up after placement, bar mode is switched on when the instrument has
		// no bar data.
		if (!ready) {
			if (!ServiceHome.hasBarData(g.getInstrument())) s.setUseBars(true);
			ready = true;
		}

		Bar bar = g.getBarAtX((int) endAnchor.getX());
		if (bar == null) bar = g.getLastBar();
		if (bar == null) return;

		// Same live-mode rule as releasing the end anchor: on the last bar live goes on, elsewhere
		// off.
		if (bar == g.getLastBar()) {
			if (!s.isShowLiveData()) DrawActions.perform(this, () -> s.setShowLiveData(true));
		}
		else if (s.isShowLiveData()) DrawActions.perform(this, () -> s.setShowLiveData(false));

		updatePath();
		// The start anchor snaps to the start of the bar updatePath chose.
		if (startBar != null) {
			startAnchor.setTime(startBar.getStartTime());
			startAnchor.updatePosition();
		}
	}

	protected List getBarsInRange() {
		Graph g = getGraph();
		if (g == null) return null;
		long startTime = startAnchor.getTime(g);
		// In live mode every bar from the start onward is taken. Reversed anchors are swapped, so
		// start 200 and end 100 ask for bars 100 to 200.
		long endTime = getSettings().isShowLiveData() ? Long.MAX_VALUE : endAnchor.getTime(g);
		if (startTime > endTime) {
			long temp = endTime;
			endTime = startTime;
			startTime = temp;
		}

		return g.getBars(startTime, endTime);
	}

	protected void updatePath() {
		Graph g = getGraph();
		if (g == null) return;

		DrawContext ctx = g.getDrawContext();
		if (ctx == null) return;

		// A calculation is scheduled here only when a bar was missing before; otherwise callers
		// schedule one themselves.
		boolean wasNull = startBar == null || endBar == null;
		startBar = endBar = null;
		List bars = getBarsInRange();
		// With no bars in range both snapped bars stay null, and later calculations are skipped
		// until bars appear.
		if (Util.isEmpty(bars)) return;

		startBar = (Bar) bars.get(0);
		// When the start time falls inside the bar before the first returned one, that bar becomes
		// the start.
		if (startBar.getPrevious() != null && startBar.getPrevious().contains(startAnchor.getTime(g))) startBar = startBar.getPrevious();
		endBar = startBar == null ? null : (Bar) bars.get(bars.size() -1);

		if (startBar == null && endBar == null) return;

		startAnchor.setX(startBar.getX(ctx.getXOffset(), ctx.getBarWidth()));
		startAnchor.updatePosition();
		endAnchor.setX(endBar.getX(ctx.getXOffset(), ctx.getBarWidth()));

		// In live mode the end anchor's time follows the last bar in range.
		if (endBar != null && getSettings().isShowLiveData()) endAnchor.setTime(endBar.getStartTime());
		endAnchor.updatePosition();

		if (wasNull) scheduleCalc();
	}

	public VwapSettings getSettings() {
		return (VwapSettings) super.getSettingsData();
	}

	@Override
	protected void updateBounds() {
		Graph g = getGraph();
		VwapSettings s = getSettings();
		if (g == null || s == null || !g.isLaidOut()) return;

		Bar startBar = g.getFirstVisibleBar(), endBar = g.getLastVisibleBar();
		// Without a calculator or visible bars, the bounds are just the two anchors.
		if (vwapCalc == null || startBar == null || endBar == null) {
			Rectangle2D bounds = startAnchor.getBounds().createUnion(endAnchor.getBounds());
			setBounds(bounds);
			setOffset(-1 * bounds.getWidth() / 2.0d, -1 * bounds.getHeight() / 2.0d);
			return;
		}

		LineStyle lineS = s.getBand1Line(), upper1S = s.getBand2Line(), upper2S = s.getBand3Line();
		Path2D.Double vwap = new Path2D.Double();
		// A band whose line style is off gets null paths; addPoint and unionBounds skip them.
		Path2D.Double upper1 = lineS.isEnabled() ? new Path2D.Double() : null;
		Path2D.Double lower1 = lineS.isEnabled() ? new Path2D.Double() : null;
		Path2D.Double upper2 = upper1S.isEnabled() ? new Path2D.Double() : null;
		Path2D.Double lower2 = upper1S.isEnabled() ? new Path2D.Double() : null;
		Path2D.Double upper3 = upper2S.isEnabled() ? new Path2D.Double() : null;
		Path2D.Double lower3 = upper2S.isEnabled() ? new Path2D.Double() : null;

		double d1 = s.getBand1Multiplier(), d2 = s.getBand2Multiplier(), d3 = s.getBand3Multiplier();

		// Create the path based on the data
		List arr = vwapCalc.getPoints();
		if (!Util.isEmpty(arr)) {
			// Only points inside the visible bars, plus one on each side, are kept, so the lines
			// reach both edges of the view.
			List filtered = new ArrayList();
			VwapPoint prevPoint = null;
			for(Object o: arr) {
				VwapPoint p = (VwapPoint)o;
				if (p.time < startBar.getStartTime()) prevPoint = p;
				else {
					if (prevPoint != null) { // Add the 1st point before all bars in range
						filtered.add(prevPoint);
						prevPoint = null;
					}
					filtered.add(p);
					if (p.time > endBar.getStartTime()) break; // Add the 1st point after all bars in range
				}
			}

			for(Object o: filtered) {
				VwapPoint p = (VwapPoint)o;
				double x = g.timeToX(p.time);
				addPoint(vwap, g, x, p.vwap);
				if (lineS.isEnabled()) {
					addPoint(upper1, g, x, p.vwap + (p.deviation * d1));
					addPoint(lower1, g, x, p.vwap - (p.deviation * d1));
				}
				if (upper1S.isEnabled()) {
					addPoint(upper2, g, x, p.vwap + (p.deviation * d2));
					addPoint(lower2, g, x, p.vwap - (p.deviation * d2));
				}
				if (upper2S.isEnabled()) {
					addPoint(upper3, g, x, p.vwap + (p.deviation * d3));
					addPoint(lower3, g, x, p.vwap - (p.deviation * d3));
				}
			}
		}

		vwapPath = vwap;
		upper1Path = upper1;
		lower1Path = lower1;
		upper2Path = upper2;
		lower2Path = lower2;
		upper3Path = upper3;
		lower3Path = lower3;

		ColorInfo vwapC = s.getBand1Fill(), upper1C = s.getBand2Fill(), upper2C = s.getBand3Fill();
		if (lineS.isEnabled() && vwapC.isEnabled()) {
			vwap1FillPath = UIUtil.fillBetween(vwapPath, upper1Path);
			lower1FillPath = UIUtil.fillBetween(vwapPath, lower1Path);
		}

		if (upper1S.isEnabled() && upper1C.isEnabled()) {
			vwap2FillPath = UIUtil.fillBetween(Util.notNull(upper1Path, vwapPath), upper2Path);
			lower2FillPath = UIUtil.fillBetween(Util.notNull(lower1Path, vwapPath), lower2Path);
		}

		if (upper2S.isEnabled() && upper2C.isEnabled()) {
			vwap3FillPath = UIUtil.fillBetween(Util.notNull(upper2Path, upper1Path, vwapPath), upper3Path);
			lower3FillPath = UIUtil.fillBetween(Util.notNull(lower2Path, lower1Path, vwapPath), lower3Path);
		}

		// The bounds cover the center line, both anchors and every enabled band path, and the
		// offset centers them.
		Rectangle2D bounds = vwap.getBounds().createUnion(endAnchor.getBounds()).createUnion(startAnchor.getBounds());
		bounds = unionBounds(bounds, upper1);
		bounds = unionBounds(bounds, lower1);
		bounds = unionBounds(bounds, upper2);
		bounds = unionBounds(bounds, lower2);
		bounds = unionBounds(bounds, upper3);
		bounds = unionBounds(bounds, lower3);

		setBounds(bounds);
		setOffset(-1 * bounds.getWidth() / 2.0d, -1 * bounds.getHeight() / 2.0d);
	}

	private Rectangle2D unionBounds(Rectangle2D bounds, Path2D path) {
		return path == null ? bounds : path.getBounds().createUnion(bounds);
	}

	/**
	 * The first point starts the path and later points extend it; z is converted to screen y
	 * through the graph's value scale.
	 */
	private void addPoint(Path2D path, Graph graph, double x, double z) {
		if (path == null) return;
		double y = graph.valueToY(z);
		if (path.getCurrentPoint() == null) path.moveTo(x, y);
		else path.lineTo(x, y);
	}

	@SuppressWarnings("unchecked")
	protected void scheduleCalc() {
		// The calculator is built off the UI thread. It replaces vwapCalc only once all ticks are
		// processed, so drawing never sees a partly filled one.
		// Asked for while a run goes on: that run's end (on its own thread) starts one more.
		synchronized (this) {
			if (calcRunning) { calcAgain = true; return; }
		}
		// The range is read only after the first check, so no bar lookup happens while a run is
		// going on; the second check under the lock catches a run started in between.
		List bars = getBarsInRange();
		if (Util.isEmpty(bars) || startBar == null) return;
		synchronized (this) {
			if (calcRunning) { calcAgain = true; return; }
			calcRunning = true;
		}
		// The task reads the bars as they are now: updatePath may clear the fields meanwhile.
		final Bar first = startBar, last = endBar;

		AsyncRunner.execute(() -> {
			try {
				if (destroyed) return;
				VwapSettings s = getSettings();
				// While live the tick stream is open-ended; otherwise it stops at the end of the
				// last bar in range.
				long endTime = s.isShowLiveData() ? Long.MAX_VALUE : last.getEndTime();
				VwapCalculator calc = new VwapCalculator(this, bars, endTime);
				Graph g = getGraph();
				if (g == null) return;
				// The bar size is recorded before ticks are read, for onInstrumentChanged to
				// compare.
				barSize = g.getBarSize();
				// Ticks from the start bar to endTime pass the settings' tick filter into the
				// calculator. Ticks outside the session are included unless the view is
				// session-only.
				g.getDataService().forEachTick(first.getStartTime(), endTime, s.getTickFilter(), !g.getDrawContext().isSessionOnly(), calc);

				vwapCalc = calc;
				ready = true;
				hasLabelChanges();
				repaint();
			}
			finally {
				// Cleared even on an early return, so a later call can schedule again. New bars that
				// came while it ran are read by one more run; the flags change together with the
				// check in scheduleCalc, so a request made as the run ends is not lost.
				boolean again;
				synchronized (this) {
					calcRunning = false;
					again = calcAgain && !destroyed;
					calcAgain = false;
				}
				// The extra run starts on the UI thread, where scheduleCalc reads the anchors
				// again.
				if (again) UIUtil.runLater(this::scheduleCalc);
			}
		});
	}

	@Override
	public DataSettings getSettingsData() {
		return getSettings();
	}

	@Override
	public SettingsBase getSettingsBase() {
		return getSettings();
	}
}
