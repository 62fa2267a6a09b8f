/*
 * Holds harmonic drawing settings: a cached show-lines flag kept in step with the "lines" setting
 * through onChange, and JSON loading that maps nested "label" and "ratio" objects onto the
 * "line"/"font" and "ratioLine"/"ratioFont" settings after the base class has read the flat keys.
 */
package com.melsanex.platform.databean;

import com.melsanex.common.Util;
import com.melsanex.platform.sdk.common.FontInfo;
import config.LineStyle;

import org.json.JSONObject;

public class HarmonicSettings extends Settings {
    /**
     * Cached copy of the "lines" setting so isShowLines needs no lookup; it stays true until
     * onChange reports a value for that id.
     */
    private boolean lines = true;
    protected void onChange(String id, Object old, Object val) {
        super.onChange(id, old, val);
        if (Util.compare(id, "lines")) lines = is("lines");
    }
    public boolean isShowLines() { return lines; }

    public @Override void fromJSON(JSONObject settings) {
        super.fromJSON(settings);

        // Each key that is present updates the stored LineStyle object in place; absent keys leave
        // its current value unchanged.
        if (settings.has("label")) {
            LineStyle line = get("line");
            JSONObject json = settings.obj("label");
            if (json.has("width")) line.setWidth(json.getFloat("width"));
            if (json.has("dash")) line.setDash(json.getDash("dash"));
            if (json.has("lineColor")) line.setColor(json.getColor("lineColor"));
            // Either key alone is enough to replace the whole font setting with a new FontInfo
            // built from both keys.
            if (json.has("font") || json.has("fontColor"))
                set("font", new FontInfo(json.getFont("font"), json.getColor("fontColor")));

        }
        if (settings.has("ratio")) {
            LineStyle line = get("ratioLine");
            JSONObject json = settings.obj("ratio");
            if (json.has("width")) line.setWidth(json.getFloat("width"));
            if (json.has("dash")) line.setDash(json.getDash("dash"));
            if (json.has("lineColor")) line.setColor(json.getColor("lineColor"));
            if (json.has("font") || json.has("fontColor"))
                set("ratioFont", new FontInfo(json.getFont("font"), json.getColor("fontColor")));

        }
    }
    private static Definition def = new HarmonicSettingsDefinition();
    @Override protected Definition getDefinition() { return def; }
}
