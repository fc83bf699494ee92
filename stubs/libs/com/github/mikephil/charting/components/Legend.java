/*
 * Stand-in written for this project for Legend of MPAndroidChart (com.github.mikephil.charting),
 * which no reachable registry serves. A plain class that keeps what it is given; only the members
 * the app calls.
 */
package com.github.mikephil.charting.components;

/**
 * The chart's legend (not drawn by this stand-in).
 */
public class Legend extends ComponentBase {
}
