/*
 * Drives the console's preferences dialog on the FX thread: setUp makes a new workspace, loads the
 * configuration and shows a ConsoleWindow, and showPreferences on that window opens a
 * SettingsDialog. The first test changes one control on each of the four pages and presses Apply.
 * It then checks the values in AppSettings and OfaSettings, the single notification, and that
 * loadConfig brings the applied values back after memory is reset. Last, it shows that Cancel
 * leaves them. The second test sets the order display and submission controls, presses OK and
 * checks that AppSettings returns each value.
 */
package app.dialog;

import static com.melsanex.platform.TestSupport.button;
import static com.melsanex.platform.TestSupport.checkBox;
import static com.melsanex.platform.TestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.settings.OfaGeneralSettings;
import app.settings.OrderDisplaySettings;
import app.settings.OrderSubmissionSettings;
import app.settings.QuickSearchSettings;
import com.melsanex.platform.TestSupport;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.Enums.ConfigOption;
import com.melsanex.platform.common.Enums.MouseClick;
import com.melsanex.platform.common.Enums.OrderCombo;
import com.melsanex.platform.databean.ofa.OfaSettings;
import com.melsanex.platform.ui.console.ConsoleWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The console's preferences: the four pages as the dialog joins them. */
class SettingsDialogTest {
  /**
   * Made and shown again before each test, so every dialog opens from a window of its own.
   */
  private ConsoleWindow console;

  @BeforeEach
  void setUp() throws Exception {
    TestSupport.newWorkspace();
    // loadConfig runs after the workspace is made, so it reads the configuration of that
    // workspace.
    AppSettings.loadConfig();
    console = onFx(() -> { ConsoleWindow c = new ConsoleWindow(); c.show(); return c; });
  }

  @Test
  void changesAppliedOnEachPageAreStoredHeardAndReloadedAndCancelLeavesThem() throws Exception {
    // Collects every ConfigOption the settings announce, so notifications can be counted across
    // Apply and Cancel.
    List<ConfigOption> heard = new ArrayList<>();
    AppSettings.addListener(heard::add);
    // The current values are read first and each page is then set to the opposite, so every page
    // changes whatever the defaults are.
    boolean filled = AppSettings.isShowFilledOrderLines(), transmit = AppSettings.isAutoTransmit(), complete = AppSettings.isShowFooter();
    int probe = OfaSettings.getProbeWidth();
    SettingsDialog d = onFx(console::showPreferences);
    assertEquals(4, d.getPages().size());
    onFx(() -> {
      // Every page is selected before the edits below look up its controls.
      for (SettingsPage p : d.getPages()) d.selectPage(p);
      checkBox(d.getPage(OrderDisplaySettings.class), "LBL_SHOW_FILLED_LINES").setSelected(!filled);
      checkBox(d.getPage(OrderSubmissionSettings.class), "LBL_AUTO_SUBMIT_CHART_ORDERS").setSelected(!transmit);
      checkBox(d.getPage(QuickSearchSettings.class), "LBL_QS_AUTO_COMPLETE").setSelected(!complete);
      ((ListView<String>) d.getPage(QuickSearchSettings.class).lookup(".list-view")).getItems().setAll("ESH7");
      ((Spinner<Integer>) d.getPage(OfaGeneralSettings.class).lookup(".spinner")).getValueFactory().setValue(probe + 5);
      // Each page must report a change before Apply runs; the title names any page that does not.
      for (SettingsPage p : d.getPages()) assertTrue(p.isModified(), p.getTitle());
      button(d, "BTN_APPLY").fire();
    });
    // Apply over four changed pages is heard as one PREFERENCES notification, not one per page.
    assertEquals(List.of(ConfigOption.PREFERENCES), heard);
    // Held as a Runnable so the same checks run after Apply, after the reload and after Cancel.
    Runnable applied = () -> {
      assertEquals(!filled, AppSettings.isShowFilledOrderLines());
      assertEquals(!transmit, AppSettings.isAutoTransmit());
      assertEquals(!complete, AppSettings.isShowFooter());
      // The quick-search list as typed: read back before any service knows its symbols.
      assertEquals(List.of("ESH7"), AppSettings.getLayoutNames());
      assertEquals(probe + 5, OfaSettings.getProbeWidth());
    };
    applied.run();

    // A restart: what is in memory goes, the settings file brings the applied values back.
    AppSettings.setShowFilledOrderLines(filled);
    AppSettings.setAutoTransmit(transmit);
    AppSettings.setShowFooter(complete);
    AppSettings.setLayoutNames(new ArrayList<>());
    OfaSettings.setProbeWidth(probe);
    AppSettings.loadConfig();
    applied.run();

    SettingsDialog again = onFx(console::showPreferences);
    onFx(() -> {
      assertFalse(again.isModified(), "a new dialog shows the stored values");
      // Two pages are edited back toward the old values, but Cancel must store none of these
      // edits.
      checkBox(again.getPage(OrderDisplaySettings.class), "LBL_SHOW_FILLED_LINES").setSelected(filled);
      ((Spinner<Integer>) again.getPage(OfaGeneralSettings.class).lookup(".spinner")).getValueFactory().setValue(probe);
      button(again, "BTN_CANCEL").fire();
    });
    applied.run();
    // Still one notification: the cancelled dialog announced nothing.
    assertEquals(1, Collections.frequency(heard, ConfigOption.PREFERENCES));
  }

  @Test
  void theOrderPagesSetWhatTheOrderLinesAndTheOrderEntryRead() throws Exception {
    SettingsDialog d = onFx(console::showPreferences);
    // Each boolean is the negation of the current value, so the checks below fail if OK stores
    // nothing.
    boolean buttons = !AppSettings.isShowOrderButtons(), lines = !AppSettings.isShowOrderLines(), confirm = !AppSettings.isConfirmOrders();
    onFx(() -> {
      SettingsPage display = d.getPage(OrderDisplaySettings.class), submit = d.getPage(OrderSubmissionSettings.class);
      ((ChoiceBox<Object>) display.lookup(".choice-box")).setValue(Align.LEFT);
      checkBox(display, "LBL_SHOW_BUTTONS").setSelected(buttons);
      checkBox(display, "LBL_SHOW_ORDER_LINES").setSelected(lines);
      ((ChoiceBox<Object>) submit.lookup(".choice-box")).setValue(OrderCombo.MARKET);
      checkBox(submit, "LBL_SHOW_ORDER_TICKET").setSelected(confirm);
      ((ComboBox<Object>) submit.lookup(".combo-box")).setValue(MouseClick.NONE);
      // The values are read only after OK has run on the FX thread.
      button(d, "BTN_OK").fire();
    });
    // What OrderProxy reads for its order lines and buttons.
    assertEquals(Align.LEFT, AppSettings.getOrderAlign());
    assertEquals(buttons, AppSettings.isShowOrderButtons());
    assertEquals(lines, AppSettings.isShowOrderLines());
    // What the order entry (DOMPanel) reads.
    assertEquals(OrderCombo.MARKET, AppSettings.getDefaultOrderCombo());
    assertEquals(confirm, AppSettings.isConfirmOrders());
    assertEquals(MouseClick.NONE, AppSettings.getPrimaryMouseClick());
  }
}
