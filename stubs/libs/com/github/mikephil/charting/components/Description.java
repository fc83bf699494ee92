/*
 * Stand-in written for this project for Description of MPAndroidChart (com.github.mikephil.charting),
 * which no reachable registry serves. A plain class that keeps what it is given; only the members
 * the app calls.
 */
package com.github.mikephil.charting.components;

/**
 * The chart's description label (not drawn by this stand-in).
 */
public class Description extends ComponentBase {
}
