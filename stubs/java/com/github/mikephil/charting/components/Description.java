/*
 * Stand-in for the chart library, which no registry here serves: only the members the app calls.
 * A plain pie chart that keeps its data and legend and draws its slices.
 */
package com.github.mikephil.charting.components;

public class Description {
    public void setText(String text) {
    }
}
