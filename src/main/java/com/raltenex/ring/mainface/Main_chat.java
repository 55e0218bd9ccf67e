/*
 * Stores the given Context and does nothing else; the SourcePanel and the view are accepted but
 * ignored.
 */
package com.raltenex.ring.mainface;

import android.content.Context;
import android.view.View;

import com.raltenex.ring.common.SourcePanel;

public class Main_chat {
 	private Context context;
 	public Main_chat(Context _context,SourcePanel _sp,View _v){
  		this.context=_context;
  		
  	}
}
