/*
 * Declares one no-argument callback, onLoadMore, for implementers to provide.
 */
package com.raltenex.ring.Interface;

public interface OnAddlistviewListener {

	void onLoadMore();

}
