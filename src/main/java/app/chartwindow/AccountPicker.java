package app.chartwindow;

import com.melsanex.common.Util;
import com.melsanex.platform.databean.MWInstrument;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.TextField;

/**
 * The quick search of an instrument: a symbol typed and Enter sets the property to the instrument
 * of that symbol (a key or a symbol the program knows, else one a logged-in service finds); the
 * field shows the property's symbol.
 */
public class AccountPicker extends TextField {
  // The picker's own instrument, bound both ways to the one it is given (unbound by its owner).
  private final ObjectProperty instrumentProperty = new javafx.beans.property.SimpleObjectProperty();
  private final javafx.beans.value.ChangeListener follow = (o, old, neu) -> show(neu);

  public AccountPicker(ObjectProperty instrumentProperty) {
    this.instrumentProperty.bindBidirectional(instrumentProperty);
    setPromptText(com.melsanex.platform.common.Labels.get("LBL_SYMBOL"));
    setPrefColumnCount(8);
    this.instrumentProperty.addListener(follow);
    show(this.instrumentProperty.get());
    setOnAction(e -> search());
  }

  private void show(Object v) {
    setText(v instanceof MWInstrument ? ((MWInstrument) v).getSymbol() : "");
  }

  /** Looks the typed text up; text that names no instrument is left for the user to mend. */
  public boolean search() {
    String s = Util.trim(getText());
    if (Util.isEmpty(s)) return false;
    MWInstrument i = MWInstrument.get(s);
    if (i == null) i = MWInstrument.get(s.toUpperCase());
    // A symbol the program does not know yet is looked up with the logged-in services.
    for (com.melsanex.platform.service.BaseService svc : com.melsanex.platform.service.ServiceHome.getConnectedServices()) {
      if (i != null) break;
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

  public ObjectProperty getInstrumentProperty() {
    return instrumentProperty;
  }

  public void destroy() {
    instrumentProperty.removeListener(follow);
  }
}
