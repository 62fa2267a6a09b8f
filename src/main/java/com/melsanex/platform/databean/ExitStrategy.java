/*
 * Defines a named exit strategy as a Settings bean holding a list of ExitStep entries, and turns
 * it into protective exit orders. execute splits an exit quantity across the steps, builds a stop
 * and/or target per step (paired under one OCA id when both exist), checks them against the live
 * quote, ties them to an open position, submits them and can arm a break-even action.
 * createPlaceHolderOrders builds the same kinds of orders as PRE_SUBMITTED children of a pending
 * order, and attach hands unfilled orders to an ExitTrigger registered in OrderDirectory. A static
 * registry holds all strategies and their update listeners: read fills it from the workspace or
 * seeds three bracket defaults, the save methods write it as JSON, and register, remove, setAll
 * and clear notify listeners. Offsets are read as ticks or as a percent of price, depending on the
 * offset type.
 */
package com.melsanex.platform.databean;

import com.melsanex.common.MWException;
import com.melsanex.common.Util;
import com.melsanex.common.util.LockedCollection;
import com.melsanex.platform.common.AllowedOptionRegistry;
import com.melsanex.platform.common.ChartLinkOpener;
import com.melsanex.platform.common.Enums.ExitOffset;
import com.melsanex.platform.common.Enums.ExitStop;
import com.melsanex.platform.common.Enums.ExitTarget;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.RiskType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.service.ServiceHome;

import app.chartwindow.OrderContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Values live in the Settings key store; the typed getters only cast, so a missing Double key such
 * as beTrigger throws a NullPointerException when unboxed.
 */
public class ExitStrategy extends Settings {
	/**
	 * Each new strategy gets a fresh GUID so getById can tell it apart from every other one.
	 */
	public ExitStrategy() {
		set("id", Util.newGUID());
	}

	/**
	 * Used only by read to seed the built-in brackets with fixed ids.
	 */
	private ExitStrategy(String id, String name, List steps) {
		set("id", id);
		set("name", name);
		set("steps", steps);
	}

	public String getId() {
		return (String)get("id");
	}

	public String getName() {
		return (String)get("name");
	}
	
	public ExitOffset getOffsetType() {
		return (ExitOffset)get("offsetType");
	}

	public boolean isBeEnabled() {
		return is("beEnabled");
	}

	public double getBeTrigger() {
		return (Double)get("beTrigger");
	}

	public double getBeOffset() {
		return (Double)get("beOffset");
	}

	public List getSteps() {
		return (List)get("steps");
	}
	
	public double getRiskAmount() {
		return (Double)get("riskAmount");
	}
	
	public RiskType getRiskType() {
		return (RiskType)get("riskType");
	}

	/**
	 * True only when the riskEnabled flag is set, every step has a stop, and the percents round to
	 * 100; e.g. 33+33+34 passes, 33+33+33=99 fails, and an empty step list sums to 0 and fails.
	 */
	public boolean isRiskEnabled() {
		if (!is("riskEnabled")) return false;
		double total = 0.0;
		for(ExitStep step : (List<ExitStep>) getSteps()) {
			total += step.getQtyPer();
			if (!step.isStopEnabled()) return false;
		}
		return Math.round(total) == 100;
	}
	
	/**
	 * Example: steps of 50% at 10 and 50% at 20 give (500+1000)/100 = 15; with no stop-enabled
	 * step, total is 0 and the result is NaN.
	 */
	public double getAvgStopOffset() {
		// quantity weighted average of the stop offsets of the steps with a stop
		double total = 0.0;
		double sum = 0.0;
		for(ExitStep step :  (List<ExitStep>) getSteps()) {
			if (!step.isStopEnabled()) continue;
			double qtyPer = step.getQtyPer();
			total += qtyPer;
			sum += step.getStopOffset() * qtyPer;
		}
		return (sum/total);
	}

	public void attach(OrderContext container, TIF tif, MWOrder ...orders) {
		List orderIds = new ArrayList();
		for(MWOrder order : orders)
			orderIds.add(order.getOrderId());
		
		ExitTrigger trigger = new ExitTrigger(this, orderIds);
		// orders must hold at least one entry; the first one alone supplies the account, ticker
		// and quantity for the trigger, while all ids are tracked.
		MWOrder order = orders[0];

		trigger.setAccountID(order.getAccountID());
		trigger.setTicker(order.getTicker());
		trigger.setContainer(container);
		trigger.setQuantity(order.getAdjustedQuantity());
		trigger.setTif(tif);
		
		// The trigger is registered before its placeholder orders are refreshed.
		OrderDirectory.createExitTrigger(trigger);
		trigger.updatePlaceholderOrders();
	}
	
	/**
	 * isShort picks the side of the exit orders: true gives SELL exits, false gives BUY exits;
	 * price is the level every offset is measured from.
	 */
	public void execute(OrderContext container, Ticker ticker, String accountId, boolean isShort, float price, float qty, TIF tif) {
		Account account = ServiceHome.findAccount(accountId);
		MWInstrument inst = ticker.getInstrument();
		//if tif is null, use the instrument's default
		if (tif == null) tif = inst.getDefaultTIF();

		//get our open positions and sort them by qty, then by open time.  we are about
		//ready to exit our position start placing orders based on how the user exit 
		//strategy is defined
		List openPositions = PositionDirectory.getOpen(inst, accountId);
		// Iterates a copy so removals don't break the loop; keeps only positions the exits can
		// close (longs for SELL exits, shorts for BUY exits), and zero-quantity positions stay.
		for(Position pos : new ArrayList<Position>(openPositions)) {
			if (pos.getQuantity() < 0 && isShort) openPositions.remove(pos);
			else if (pos.getQuantity() > 0 && !isShort) openPositions.remove(pos);
		}
		
		// Largest absolute quantity first, and among equal quantities the newest open time first,
		// so index 0 is the default position to close.
		Collections.sort(openPositions, new Comparator() {
			public int compare(Object o1, Object o2) {
				if (o1 == o2) return 0;
				
				// want to sort by qty descending then newest open time first
				Position pos1 = (Position) o1;
				Position pos2 = (Position) o2;
				if (Math.abs(pos1.getQuantity()) > Math.abs(pos2.getQuantity())) 
					return -1;
				else if (Math.abs(pos1.getQuantity()) == Math.abs(pos2.getQuantity()) && 
						(pos1.getOpenTime() > pos2.getOpenTime()))
					return -1;
				else
					return 1;
			}
		});			

		List steps = getSteps();
		boolean buy = !isShort;
		OrderAction action = buy ? OrderAction.BUY : OrderAction.SELL;

		// When the step percents round to 100, the last step takes whatever quantity is left
		// instead of its own rounded share.
		double roundedQtyPer = 0.0;
		for(ExitStep step : (List<ExitStep>) getSteps()) roundedQtyPer += step.getQtyPer();
		boolean useRemainderIfLastStepQtyPerLeavesRemainderDueToRounding = Math.round(roundedQtyPer) == 100; 
	
		qty = Math.abs(qty);
		float totalRemaining = qty; 
		Position pos = null;
		float posQty = 0;
		for (int stepIndex=0; stepIndex<steps.size(); stepIndex++) {
			ExitStep step = (ExitStep)steps.get(stepIndex);
			// Example: qty 10 with steps 33/33/34 gives roundQty(3.3) for each of the first two,
			// and the last step takes 10 minus those, so any rounding loss lands on it.
			float stepQuantity = Math.abs(inst.roundQty(qty * (float)(step.getQtyPer()/100.0)));

			// If this is the last step and the Qty percents added up to 100 then the quantity
			// is the remainder of total quantity. This is to avoid rounding errors.
			if (stepIndex == (steps.size()-1) && useRemainderIfLastStepQtyPerLeavesRemainderDueToRounding)
				stepQuantity = totalRemaining;
			
			// skip and warn if zero quantity orders are generated
			if (stepQuantity == 0) {
				// A skipped step is not subtracted from totalRemaining, so with the 100% rule its
				// share falls to the last step.
				Util.log.warning("ExitStrategy::execute() name: " + getName() + " quantity is 0 for step: " + (stepIndex+1) + " ignoring.");
				continue; 
			}
			
			totalRemaining -= stepQuantity;
			
			//get the appropriate position quantity that match this step
			pos = null;
			// On hedging accounts the loop keeps the last position whose size equals stepQuantity;
			// otherwise the first sorted one is used. posQty is set only when zero, so it carries
			// the unused size of the position chosen by an earlier step.
			if (!Util.isEmpty(openPositions)) {
				//if account is hedging then try and find a position to match qty
				if (account.isHedging()) {
					for(Position position : (List<Position>)openPositions) {
						if (Math.abs(position.getQuantity()) == stepQuantity) {
							pos = position;
							if (posQty == 0) posQty = Math.abs(pos.getQuantity());
						}
					}
				}
				
				//if no matching position found, just get first one from list
				if (pos == null) {
					pos = (Position)openPositions.get(0);
					if (posQty == 0) posQty = Math.abs(pos.getQuantity());
				}
			}
			// Null when there are no open positions; later it becomes the parent and trade id.
			String ticket = pos == null ? null : pos.getTicket();
			List orders = new ArrayList();
			MWOrder stopOrder = null, targetOrder = null;
			//generate stop order and if needed, target
			if (step.isStopEnabled()) {
				float stopOffset = calcOffset(step.getStopOffset(), ticker, price);
				//trailing logic
				if (step.getStopType() == ExitStop.TRAIL && ServiceHome.canPlaceOrders(account)) {
					// Only a TRAIL step on an account that can place orders gets a trailing order;
					// otherwise it falls through to the MIT or STP branches below.
					stopOrder = new MWOrder(accountId, ticker, action, OrderType.TRAIL);
					stopOrder.setQuantity(stepQuantity);
					stopOrder.setTif(tif);
					//aux price is the current quote moved by the offset
					if (ServiceHome.canModifyPositions(account)) {
						// Three aux price conventions: an absolute price shifted from the ask
						// (buy) or bid (sell), falling back to mid/last when that quote is 0; a
						// plain price distance; or ticks, e.g. offset 0.5 with tick 0.25 gives 2.
						float trigger;
						if (buy) {
							trigger = ticker.getAskPrice();
							if (trigger == 0) trigger = ticker.getMidOrLast();
							stopOrder.setAuxPrice(inst.round(trigger+stopOffset));
						} else {
							trigger = ticker.getBidPrice();
							if (trigger == 0) trigger = ticker.getMidOrLast();
							stopOrder.setAuxPrice(inst.round(trigger-stopOffset));
						}
					} else if (ServiceHome.hasPendingOrders(account)) {
						//aux price is the offset as a price distance
						stopOrder.setAuxPrice(Math.abs(stopOffset));
					} else {
						//aux price is the offset in ticks
						float auxPrice = stopOffset / (float)ticker.getTickSize();
						stopOrder.setAuxPrice(auxPrice);
					}
					
				//other stop order types
				} else if (step.getStopType() == ExitStop.STOP_LIMIT && ServiceHome.allowsStopLimitOrders(account, inst)) {
					// A buy exit stops above price and a sell exit below it, e.g. price 100 with
					// offset 2 gives 102 or 98.
					float triggerPrice = buy ? price+stopOffset : price-stopOffset;
					stopOrder = new MWOrder(accountId, ticker, action, OrderType.STPLMT, stepQuantity, tif, 
							inst.round(triggerPrice), OrderStatus.NEW);
				} else if ((step.getStopType() == ExitStop.MIT) ||
						!ServiceHome.allowsStopOrders(account, inst)) {
					// MIT serves both when requested and when the account can't take plain stop
					// orders.
					float triggerPrice = buy ? price+stopOffset : price-stopOffset;
					stopOrder = new MWOrder(accountId, ticker, action, OrderType.MIT, stepQuantity, tif, 
							inst.round(triggerPrice), OrderStatus.NEW);
				} else {
					float triggerPrice = buy ? price+stopOffset : price-stopOffset;
					stopOrder = new MWOrder(accountId, ticker, action, OrderType.STP, stepQuantity, tif, 
							inst.round(triggerPrice), OrderStatus.NEW);
				}
				orders.add(stopOrder);
			}
			
			//target order 
			if (step.isTargetEnabled()) {
				// Targets sit on the profit side, opposite the stop: price 100 with offset 3 gives
				// 97 for a buy exit and 103 for a sell exit.
				float targetOffset = calcOffset(step.getTargetOffset(), ticker, price);
				targetOrder = new MWOrder(accountId, ticker, action, step.getTargetType() == ExitTarget.MIT ? OrderType.MIT : OrderType.LMT,
						stepQuantity, tif, inst.round(buy ? price-targetOffset : price+targetOffset), OrderStatus.NEW);
				orders.add(targetOrder);
			}

			// Both orders of a step share one OCA id so that filling one cancels the other.
			if (targetOrder != null && stopOrder != null) {
				String ocaId = OrderDirectory.genOCOID();
				targetOrder.setOCAId(ocaId);
				stopOrder.setOCAId(ocaId);
			}
			
			//check the generated orders against the current price
			float limitPrice = isShort ? ticker.getBidPrice() : ticker.getAskPrice();
			if (limitPrice == 0) limitPrice = ticker.getMidOrLast();
			if (limitPrice != 0) {
				boolean valid = true;
				for(MWOrder order : (List<MWOrder>)orders) {
					// A stop or trail whose buy trigger is at or below the reference (or sell at
					// or above) would fire at once; limits are rejected the other way round.
					if (order.isStop() || (order.isTrail())) {
						if (order.isBuy() && order.getTriggerPrice() <= limitPrice) { valid = false; break; }
						if (order.isSell() && order.getTriggerPrice() >= limitPrice) { valid = false; break; }
					} else if (order.isLimit()) {
						if (order.isBuy() && order.getTriggerPrice() >= limitPrice) { valid = false; break; }
						if (order.isSell() && order.getTriggerPrice() <= limitPrice) { valid = false; break; }
					}
				}
				if (!valid) {
					Util.log.warning("ExitStrategy::execute() unable to execute exit strategy, 1 or more orders are invalid (price: " + limitPrice + ")");
					for(MWOrder order : (List<MWOrder>)orders)
						Util.log.warning(order.toString());
					// The return ends the whole method: orders placed for earlier steps stay
					// submitted and later steps are never built.
					return;
				}
			}
			
			//adjust properties of all generated orders
			for(MWOrder o : (List<MWOrder>)orders) {
				// On these accounts the orders are tied to the chosen position's ticket before
				// being created.
				if (ServiceHome.canTradeAccount(account)) {
					o.setParentId(ticket);
					o.setTradeId(ticket);
					o.setUsePips(false);
					o.setEntryOrder(false);
					o.setNetClose(false);
				}
				OrderDirectory.createOrder(o);
			}
			
			//associate these orders with the open position, if possible
			if (account.isHedging() && (pos != null) && posQty >= stepQuantity) {
				for(MWOrder o : (List<MWOrder>)orders) {
					o.setTradeId(pos.getTicket());
					o.setParentId(pos.getTicket());
				}
			}
			// Once the chosen position's size is used up it is dropped, so the next step picks
			// another position.
			posQty -= stepQuantity;
			if (posQty <= 0) {
				posQty = 0;
				openPositions.remove(pos);
			}

			// submit the newly created orders
			if (Util.isEmpty(orders)) {
				Util.log.warning("EntryExitStrategy::doExit() no orders!");
			} else {
				try {
					// A single order and a group are placed through different calls.
					if (orders.size() == 1) ServiceHome.placeOrder((MWOrder)orders.get(0), container);
					else ServiceHome.placeOrders(orders, container);

					// If break even is enabled lets create an action for it
					if ((stopOrder != null) && is("beEnabled")) {
						// Break-even is measured on the profit side: with price 100, a trigger
						// offset of 1 and an offset of 0.2 for a buy exit, it arms at 99 and moves
						// the stop to 99.8.
						float trigger = calcOffset((Double)get("beTrigger"), ticker, price);		
						float offset = calcOffset((Double)get("beOffset"), ticker, price);		
						com.melsanex.platform.databean.OrderAction action2 = new com.melsanex.platform.databean.OrderAction(com.melsanex.platform.databean.OrderAction.ActionType.BREAK_EVEN, stopOrder, inst.round(buy ? price-trigger : price+trigger), 
								inst.round(buy ? price-offset : price+offset));
						action2.activate(ticker);
					}
				} catch (MWException onex) {
					// The failure is shown to the user and the loop moves on to the next step.
					ChartLinkOpener.showError(container, "TITLE_E_SUBMIT_ORDER", onex.getMessage());
				}
			}
		}
	}
	
	/**
	 * Builds the orders without creating or submitting them; quantities and prices come from the
	 * parent order, and the returned list See holds them in step order.
	 */
	public List createPlaceHolderOrders(MWOrder order) {
		boolean isBuy = order.isBuy();
		// The exit side is the opposite of the parent order's side.
		OrderAction action = !isBuy ? OrderAction.BUY : OrderAction.SELL;
		Ticker ticket = order.getTicker();
		Account account = order.getAccount();
		TIF tif = order.getTif();
		boolean buy = action == OrderAction.BUY;
		List steps = getSteps();
		
		double roundedQtyPer = 0.0;
		for(ExitStep step : (List<ExitStep>) getSteps()) roundedQtyPer += step.getQtyPer();
		boolean useRemainderIfLastStepQtyPerLeavesRemainderDueToRounding = Math.round(roundedQtyPer) == 100; 
		
		MWOrder stopOrder, targetOrder;
		MWInstrument inst = ticket.getInstrument();
		String accountID = account.getAccountID();
		float qty = Math.abs(order.getQuantity());
		float totalRemaining = qty; 
		// The parent's trigger price is the base for every offset, since no fill price exists yet.
		float price = order.getTriggerPrice();
		float posQty = 0;
		List See = new ArrayList();
		for (int stepIndex=0; stepIndex<steps.size(); stepIndex++) {
			ExitStep step = (ExitStep)steps.get(stepIndex);
			float stepQuantity = Math.abs(inst.roundQty(qty * (float)(step.getQtyPer()/100.0)));
			
			// If this is the last step and the Qty percents added up to 100 then the quantity
			// is the remainder of total quantity. This is to avoid rounding errors.
			if (stepIndex == (steps.size()-1) && useRemainderIfLastStepQtyPerLeavesRemainderDueToRounding)
				stepQuantity = totalRemaining;
			
			// skip steps with a zero quantity
			if (stepQuantity == 0) continue; 
			
			totalRemaining -= stepQuantity;
			stopOrder = null;
			targetOrder = null;
			
			//generate stop order
			if (step.isStopEnabled()) {
				float stopOffset = calcOffset(step.getStopOffset(), ticket, price);
				//trailing logic
				if (step.getStopType() == ExitStop.TRAIL && ServiceHome.canPlaceOrders(account)) {
					// PRE_SUBMITTED marks these as placeholders that wait for the parent order.
					stopOrder = new MWOrder(accountID, ticket, action, OrderType.TRAIL, OrderStatus.PRE_SUBMITTED);
					stopOrder.setQuantity(stepQuantity);
					stopOrder.setTif(tif);
					//aux price is the current quote moved by the offset
					if (ServiceHome.canModifyPositions(account)) {
						float trigger;
						if (buy) {
							trigger = ticket.getAskPrice();
							if (trigger == 0) trigger = ticket.getMidOrLast();
							stopOrder.setAuxPrice(inst.round(trigger+stopOffset));
						} else {
							trigger = ticket.getBidPrice();
							if (trigger == 0) trigger = ticket.getMidOrLast();
							stopOrder.setAuxPrice(inst.round(trigger-stopOffset));
						}
					} else if (ServiceHome.hasPendingOrders(account)) {
						//aux price is the offset as a price distance
						stopOrder.setAuxPrice(Math.abs(stopOffset));
					} else {
						//aux price is the offset in ticks
						float auxPrice = stopOffset / (float)ticket.getTickSize();
						stopOrder.setAuxPrice(auxPrice);
					}
					
				//other stop order types
				} else if (step.getStopType() == ExitStop.STOP_LIMIT && ServiceHome.allowsStopLimitOrders(account, inst)) {
					float triggerPrice = buy ? price+stopOffset : price-stopOffset;
					stopOrder = new MWOrder(accountID, ticket, action, OrderType.STPLMT, stepQuantity, tif, 
							inst.round(triggerPrice), OrderStatus.PRE_SUBMITTED);
				} else if  ((step.getStopType() == ExitStop.MIT) ||
						!ServiceHome.allowsStopOrders(account, inst)) {
					float triggerPrice = buy ? price+stopOffset : price-stopOffset;
					stopOrder = new MWOrder(accountID, ticket, action, OrderType.MIT, stepQuantity, tif, 
							inst.round(triggerPrice), OrderStatus.PRE_SUBMITTED);
				} else {
					float triggerPrice = buy ? price+stopOffset : price-stopOffset;
					stopOrder = new MWOrder(accountID, ticket, action, OrderType.STP, stepQuantity, tif, 
							inst.round(triggerPrice), OrderStatus.PRE_SUBMITTED);
				}
				// The parent id links each placeholder to the entry order it protects.
				stopOrder.setParentId(order.getOrderId());
				See.add(stopOrder);
			}
			
			//target order 
			if (step.isTargetEnabled()) {
				float targetOffset = calcOffset(step.getTargetOffset(), ticket, price);
				targetOrder = new MWOrder(accountID, ticket, action, step.getTargetType() == ExitTarget.MIT ? OrderType.MIT : OrderType.LMT ,
						stepQuantity, tif, inst.round(buy ? price-targetOffset : price+targetOffset), OrderStatus.PRE_SUBMITTED);
				targetOrder.setParentId(order.getOrderId());
				See.add(targetOrder);
			}
			
			if (targetOrder != null && stopOrder != null) {
				String ocaId = OrderDirectory.genOCOID();
				targetOrder.setOCAId(ocaId);
				stopOrder.setOCAId(ocaId);
			}
			
			posQty -= stepQuantity;
			if (posQty <= 0) {
				posQty = 0;
			}
		}
		
		// The list is empty when no step yields a quantity or no step enables a stop or target.
		return See;
	}
	
	/**
	 * PERCENT: price 200 with value 1.5 gives 3.0; otherwise ticks: 8 ticks at tick size 0.25
	 * gives 2.0, and both results are rounded by the ticker.
	 */
	public float calcOffset(double offsetSettingValue, Ticker ticket, float price) {
		if (getOffsetType() == ExitOffset.PERCENT)
			return ticket.round(price * (float)(offsetSettingValue / 100.0));
		return ticket.round((float)(offsetSettingValue * ticket.getTickSize()));
	}

	/**
	 * Same as the Ticker overload, but rounds with the instrument and scales ticks by its minimum
	 * tick.
	 */
	public float calcOffset(double offsetSettingValue, MWInstrument inst, float price) {
		if (getOffsetType() == ExitOffset.PERCENT)
			return inst.round(price * (float)(offsetSettingValue / 100.0));
		return inst.round((float)(offsetSettingValue * inst.getMinTick()));
	}

	/**
	 * Shared registry of all strategies; listeners are told through notifyUpdate when it changes.
	 */
	private static LockedCollection all = new LockedCollection();
	private static LockedCollection listeners = new LockedCollection();
	
	public static void addListener(UpdateListener listener) {
		listeners.add(listener);
	}
	
	public static void removeListener(UpdateListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * clear runs first and notifies listeners with an empty list; an empty file or a parse error
	 * leaves the list empty, and the loaded list is set without another notify.
	 */
	public static void read() {
		clear();
		File f = Workspace.findFile("exit_strategies");
		if (f != null && f.exists()) {
			String content = Util.readFile(f);
			if (Util.isEmpty(content)) return;
			try {
				JSONArray json = new JSONArray(content);
				List<ExitStrategy> targets = new ArrayList<ExitStrategy>();
				for(JSONObject jsonObj : (List<JSONObject>)json.asObjList()) {
					ExitStrategy os = new ExitStrategy();
					os.fromJSON(jsonObj);
					targets.add(os);
				}
				all.setAll(targets);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			// Without the file, three brackets are seeded with fixed ids, and their step percents
			// sum to 100.
			all.add(new ExitStrategy("bracket1", AllowedOptionRegistry.getString("LBL_BRACKET_EXIT_1"), Util.list(new ExitStep(100, 10,10))));
			all.add(new ExitStrategy("bracket2", AllowedOptionRegistry.getString("LBL_BRACKET_EXIT_2"), Util.list(new ExitStep(50, 10,10), new ExitStep(50,10,20))));
			all.add(new ExitStrategy("bracket3", AllowedOptionRegistry.getString("LBL_BRACKET_EXIT_3"), Util.list(new ExitStep(33, 10,10), new ExitStep(33,10,20), new ExitStep(34, 10, 30))));
		}
	}
	
	public static void saveAll() {
		// Writes exit_strategies.json into the workspace's exit_strategies directory through
		// compareAndWrite.
		Util.compareAndWrite(new File(Workspace.findDir("exit_strategies"), "exit_strategies.json"), write());
	}

	public static void saveAll(File dir) {
		// Writes the same JSON into the given directory through writeFile.
		Util.writeFile(new File(dir, "exit_strategies.json"), write());
	}

	private static String write() {
		// Serializes the current registry list with OrderPresetJsonWriter.
		return (new OrderPresetJsonWriter()).toJSON(all.getList());
	}
	
	public static void register(ExitStrategy es) {
		all.add(es);
		notifyUpdate();
	}

	public static void remove(List targets) {
		all.removeAll(targets);
		notifyUpdate();
	}
	
	public static void setAll(List es) {
		all.setAll(es);
		notifyUpdate();
	}
	
	public static void clear() {
		all.clear();
		notifyUpdate();
	}
	
	public static List getAll() {
		return all.getList();
	}

	public static ExitStrategy getById(String id) {
		// An empty id returns null; otherwise the first strategy whose id matches is returned.
		if (Util.isEmpty(id)) return null;
		for(ExitStrategy es : (List<ExitStrategy>)all.getList()) {
			if (Util.compare(id, es.getId())) return es;
		}
		return null;
	}

	public static void notifyUpdate() {
		// Listeners are called in registration order on the calling thread.
		for(UpdateListener listener : (List<UpdateListener>)listeners.getList())
			listener.updated();
	}

	
	@Override
	public Settings.Definition getDefinition() {
		return def;
	}
	
	/**
	 * One definition instance is shared by every strategy.
	 */
	private static Settings.Definition def = new ExitStrategyDefinition();

}
