package app.chartwindow;

import com.melsanex.common.AsyncRunner;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.SymbolUtil;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.geometry.Side;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * The quick search of an instrument: a symbol typed and Enter sets the property to the instrument
 * of that symbol; the field shows the property's symbol. It looks where the Quick Search settings
 * say: in every instrument (a key or a symbol the program knows, else one a logged-in service
 * finds), or only in the quick-search list. With auto-complete on, a partial symbol offers the
 * instruments whose symbol starts with it.
 */
public class AccountPicker extends TextField {
  private static final int MAX_OFFERED = 15;
  // The picker's own instrument, bound both ways to the one it is given (unbound by its owner).
  private final ObjectProperty instrumentProperty = new javafx.beans.property.SimpleObjectProperty();
  private final javafx.beans.value.ChangeListener follow = (o, old, neu) -> show(neu);
  private final ContextMenu completions = new ContextMenu();
  private boolean showing;
  private int lookup;

  public AccountPicker(ObjectProperty instrumentProperty) {
    this.instrumentProperty.bindBidirectional(instrumentProperty);
    setPromptText(com.melsanex.platform.common.Labels.get("LBL_SYMBOL"));
    setPrefColumnCount(8);
    this.instrumentProperty.addListener(follow);
    show(this.instrumentProperty.get());
    setOnAction(e -> search());
    // Enter with the list showing takes the completion chosen, else the text typed.
    completions.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
      javafx.scene.Node chosen = completions.getScene().getFocusOwner();
      if (e.getCode() == KeyCode.ENTER && (chosen == null || !chosen.getStyleClass().contains("menu-item"))) {
        e.consume();
        search();
      }
    });
    textProperty().addListener((o, old, text) -> {
      if (!showing && isFocused()) complete(text);
    });
  }

  private void show(Object v) {
    showing = true;
    setText(v instanceof MWInstrument ? ((MWInstrument) v).getSymbol() : "");
    showing = false;
  }

  /** Looks the typed text up; text that names no instrument is left for the user to mend. */
  public boolean search() {
    completions.hide();
    String s = Util.trim(getText());
    if (Util.isEmpty(s)) return false;
    MWInstrument i = null;
    if (!AppSettings.isShowHeader()) {
      // Only the quick-search list: the instrument of the symbol, else the first starting with it.
      List<MWInstrument> v = matches(s);
      for (MWInstrument m : v) if (i == null && SymbolUtil.normalize(m.getSymbol()).equals(SymbolUtil.normalize(s))) i = m;
      if (i == null && !v.isEmpty()) i = v.get(0);
    }
    else {
      i = MWInstrument.get(s);
      if (i == null) i = MWInstrument.get(s.toUpperCase());
    }
    // A symbol the program does not know yet is looked up with the logged-in services.
    for (com.melsanex.platform.service.BaseService svc : com.melsanex.platform.service.ServiceHome.getConnectedServices()) {
      if (i != null || !AppSettings.isShowHeader()) break;
      try {
        i = svc.resolveInstrument(s.toUpperCase(), null, null, null);
      } catch (Exception e) {
        Util.log.warning("AccountPicker::search() " + svc + ": " + e.getMessage());
      }
    }
    if (i == null) return false;
    instrumentProperty.set(i);
    return true;
  }

  /**
   * The instruments the quick search offers for the text, whose symbol starts with it: those of the
   * quick-search list, or with all instruments on, the known ones and what the logged-in services
   * find. Blocks while the services are asked.
   */
  public static List<MWInstrument> matches(String text) {
    String p = SymbolUtil.normalize(Util.trim(text));
    List<MWInstrument> v = new ArrayList<>();
    if (Util.isEmpty(p)) return v;
    List pool = new ArrayList();
    if (!AppSettings.isShowHeader()) {
      for (Object o : AppSettings.getLayoutNames()) pool.add(o instanceof MWInstrument ? o : listed(String.valueOf(o)));
    }
    else {
      pool.addAll(MWInstrument.getAll());
      for (com.melsanex.platform.service.BaseService svc : com.melsanex.platform.service.ServiceHome.getConnectedServices()) {
        try {
          pool.addAll(svc.lookupInstruments(p, null, null, null));
        } catch (Exception e) {
          Util.log.warning("AccountPicker::matches() " + svc + ": " + e.getMessage());
        }
      }
    }
    for (Object o : pool) {
      if (!(o instanceof MWInstrument) || v.contains(o)) continue;
      MWInstrument i = (MWInstrument) o;
      if (!i.isExpired() && SymbolUtil.normalize(i.getSymbol()).startsWith(p)) v.add(i);
    }
    return v;
  }

  // An entry of the quick-search list kept as text: a key or symbol, or an instrument as the list shows it.
  private static MWInstrument listed(String s) {
    MWInstrument i = MWInstrument.get(s);
    for (MWInstrument m : MWInstrument.getAll()) if (i == null && m.toString().equalsIgnoreCase(s)) i = m;
    return i;
  }

  // Offers the matches of the text typed, looked up in the background; the latest text wins.
  private void complete(String text) {
    int id = ++lookup;
    if (!AppSettings.isShowFooter() || Util.isEmpty(Util.trim(text))) {
      completions.hide();
      return;
    }
    AsyncRunner.execute(() -> {
      List<MWInstrument> found = matches(text);
      UIUtil.runLater(() -> {
        if (id == lookup) offer(found);
      });
    });
  }

  private void offer(List<MWInstrument> found) {
    completions.getItems().clear();
    for (MWInstrument i : found.subList(0, Math.min(MAX_OFFERED, found.size()))) {
      MenuItem item = new MenuItem(i.getSymbol() + "  " + Util.toString(i.getDescription()));
      item.setOnAction(e -> {
        instrumentProperty.set(i);
        show(i);
      });
      completions.getItems().add(item);
    }
    if (found.isEmpty() || !isFocused()) completions.hide();
    else if (!completions.isShowing()) completions.show(this, Side.BOTTOM, 0, 0);
  }

  /** The instruments offered for the text typed last (none while nothing is offered). */
  public List<MenuItem> getOffered() {
    return completions.isShowing() ? completions.getItems() : new ArrayList<>();
  }

  public ObjectProperty getInstrumentProperty() {
    return instrumentProperty;
  }

  public void destroy() {
    completions.hide();
    instrumentProperty.removeListener(follow);
  }
}
