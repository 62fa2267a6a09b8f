package app.orderbook;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.BaseService;
import com.melsanex.platform.service.RealTimeListener;
import com.melsanex.platform.service.ServiceHome;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.ComboBox;

/**
 * The account orders are placed on: the accounts of the service trading the instrument (all the
 * accounts logged in when that service has none), listed again when a connection changes.
 */
public class AccountSelector extends ComboBox<Account> {
  private final ObjectProperty<MWInstrument> instrumentProperty = new SimpleObjectProperty<>();
  private final RealTimeListener connectionListener = s -> UIUtil.runOnFxThread(this::refresh);
  private final ChangeListener<MWInstrument> instrumentListener = (o, old, neu) -> UIUtil.runOnFxThread(this::refresh);

  public AccountSelector() {
    setFocusTraversable(false);
    setMinWidth(80);
    instrumentProperty.addListener(instrumentListener);
    ServiceHome.addConnectionListener(connectionListener);
    refresh();
  }

  /** The instrument the accounts are listed for. */
  public ObjectProperty getInstrumentProperty() {
    return instrumentProperty;
  }

  /** The account chosen. */
  public ObjectProperty getAccountProperty() {
    return valueProperty();
  }

  public Account getSelectedAccount() {
    return getValue();
  }

  /** Chooses the account (added to the list when it is not there). */
  public void setAccount(Account a) {
    if (a != null && !getItems().contains(a)) getItems().add(a);
    setValue(a);
  }

  /** The accounts that can trade the instrument. */
  public static List<Account> getAccounts(MWInstrument instrument) {
    BaseService s = instrument == null ? null : ServiceHome.getRealTimeService(instrument);
    List<Account> v = new ArrayList<>();
    if (s != null) for (Object a : s.getAccounts()) v.add((Account) a);
    if (v.isEmpty()) v.addAll(AccountService.getAccounts());
    return v;
  }

  private void refresh() {
    List<Account> v = getAccounts(instrumentProperty.get());
    Account current = getValue();
    if (!v.equals(getItems())) getItems().setAll(v);
    // The account chosen stays while it is listed; otherwise the first one is taken.
    if (current != null && v.contains(current)) setValue(current);
    else setValue(v.isEmpty() ? current : v.get(0));
  }

  public void destroy() {
    ServiceHome.removeConnectionListener(connectionListener);
    instrumentProperty.removeListener(instrumentListener);
    instrumentProperty.unbind();
  }
}
