/*
 * Fills the About page with the installed version. When sp.sversion is newer than sp.versionname,
 * it shows the server version with a badge and makes the update row open sp.appurl through an
 * ACTION_VIEW intent. The info text is then passed through ToDBC so full-width characters display
 * as ASCII.
 */
package com.raltenex.ring.mainface;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltenex.ring.R;
import com.raltenex.ring.common.SourcePanel;
import com.raltenex.ring.common.Utils;

public class Mine_about {
	private View v;
	private Context context;
	private SourcePanel sp;
	private TextView versionlabel;
	private TextView nowversionlabel;
	private TextView circlecon;
	private TextView infotxt;
	private LinearLayout versionudbtn;
	public Mine_about(Context context,SourcePanel sp,View v){
		this.v=v;
		this.context=context;
		this.sp=sp;
		versionlabel=(TextView) v.findViewById(R.id.abversion);
		nowversionlabel=(TextView) v.findViewById(R.id.nowversion);
		circlecon=(TextView) v.findViewById(R.id.abbtnrect);
		infotxt=(TextView) v.findViewById(R.id.ab_info);
		nowversionlabel.setText("版本号:"+sp.versionname);
		versionudbtn=(LinearLayout) v.findViewById(R.id.abupdateversion);
		// An update is offered only when both version strings are non-empty and the server version
		// is newer, compared part by part, so "1.10" is newer than "1.9" and "1.0.1" than "1.0".
		// A non-numeric part throws out of the constructor.
		if(sp.sversion.length()>0 && sp.versionname.length()>0){
			if(Utils.compareversion(sp.sversion,sp.versionname)>0){
				versionlabel.setText("v"+sp.sversion);
				circlecon.setVisibility(View.VISIBLE);
				// The listener is attached only in the newer-version case, so otherwise tapping
				// the row does nothing.
				versionudbtn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(sp.appurl));
						// If no installed app can handle the URI, startActivity throws
						// ActivityNotFoundException.
						context.startActivity(intent);
					}
				});
			}
		}
		infotxt.setText(ToDBC(infotxt.getText().toString()));
	}
    /**
     * Converts full-width characters to half-width. U+3000 (12288) becomes an ordinary space, and
     * U+FF01..U+FF5E (65281..65374) shift down by 65248 into ASCII 33..126, so 65281 becomes '!'
     * (33). All other characters are kept unchanged.
     */
    public static String ToDBC(String input) {
        char[] c = input.toCharArray();
        for (int i = 0; i< c.length; i++) {
          if (c[i] == 12288) {
            c[i] = (char) 32;
            continue;
          }if (c[i]> 65280&& c[i]< 65375)
             c[i] = (char) (c[i] - 65248);
          }
        return new String(c);
	 }
}
