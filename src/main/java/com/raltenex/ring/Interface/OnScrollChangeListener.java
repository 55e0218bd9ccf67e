/*
 * Scroll callbacks for reaching the top, reaching the bottom, and each position change with old
 * coordinates.
 */
package com.raltenex.ring.Interface;

public interface OnScrollChangeListener {
    abstract void onScrollTop();
    abstract void onScrollBottom();
    abstract void onScrollChanged(int x, int y, int oldX, int oldY);
}
