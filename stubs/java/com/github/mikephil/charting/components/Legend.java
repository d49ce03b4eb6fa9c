/*
 * Stand-in for the chart library, which no registry here serves: only the members the app calls.
 * A plain pie chart that keeps its data and legend and draws its slices.
 */
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public class Legend {
    public enum LegendForm { SQUARE }

    public enum LegendPosition { LEFT_OF_CHART }

    private List<LegendEntry> entries = new ArrayList<>();

    public void setCustom(List<LegendEntry> entries) {
        this.entries = entries;
    }

    public List<LegendEntry> getEntries() {
        return entries;
    }

    public void setEnabled(boolean enabled) {
    }

    public void setTextColor(int color) {
    }

    public void setPosition(LegendPosition position) {
    }

    public void setXEntrySpace(float space) {
    }

    public void setYEntrySpace(float space) {
    }

    public void setYOffset(float offset) {
    }
}
