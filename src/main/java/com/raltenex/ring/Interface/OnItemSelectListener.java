/*
 * Declares one callback, OnSelect, which receives the selected View.
 */
package com.raltenex.ring.Interface;

import android.view.View;

public interface OnItemSelectListener {

	void OnSelect(View v);

}
