/*
 * Stand-in written for this project for StateCallback of SwipeDelMenuLayout
 * (com.mcxtzhang.swipemenulib), which no reachable registry serves. Only the members the app calls.
 */
package com.mcxtzhang.swipemenulib;

/**
 * Told when a {@link SwipeMenuLayout} finishes opening or closing its menu.
 */
public interface StateCallback {
    void onClose();

    void onOpen();
}
