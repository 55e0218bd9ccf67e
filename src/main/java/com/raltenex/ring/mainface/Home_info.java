/*
 * Holds a constructor that takes the main face, context, panel and view and does nothing with
 * them.
 */
package com.raltenex.ring.mainface;

import android.content.Context;
import android.view.View;

import com.raltenex.ring.common.SourcePanel;

public class Home_info {

	public Home_info(final MainFace _mainface, final Context _context,final SourcePanel _sp,
			final View _v) {
	}

}
