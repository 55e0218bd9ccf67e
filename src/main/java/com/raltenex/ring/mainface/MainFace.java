/*
 * Runs a page stack per tab inside one ScrollLayout. turnto inflates a layout, builds its page
 * object, appends the view, and records its layout id and title on the stack of the tab in
 * currentSelect; fqkeyback removes the top page and refreshes the one beneath. Four pairs of lists
 * (larr0–3 with tarr0–3) hold ids and titles per tab, and layoutarr and titlearr are repointed to
 * the current pair after each change. Each pair must therefore stay index-aligned with itself and
 * with the scroll view's children. Page objects call turnto and fqkeyback to navigate, and the
 * activity forwards resume, refresh and photo results through fqresume, fqreflush and
 * handlerphoto.
 */
package com.raltenex.ring.mainface;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltenex.ring.PublicActivity;
import com.raltenex.ring.R;
import com.raltenex.ring.common.SourcePanel;
import com.raltenex.ring.common.Utils;
import com.raltenex.ring.module.ButtomView;
import com.raltenex.ring.module.ScrollLayout;

import java.util.ArrayList;

public class MainFace {
  	/**
  	 * Index of the active tab, 0 to 3, which selects the larr/tarr pair that every push and pop
  	 * edits; with any other value views are added but not recorded.
  	 */
  	public int  currentSelect=0;
	private Context context;
 	/**
 	 * Starts as its own empty list but is replaced by one of larr0–3 after the first push, so
 	 * clearing it later clears that tab's list.
 	 */
 	public ArrayList<Integer> layoutarr=new ArrayList<Integer>();
 	private ArrayList<Integer> larr0=new ArrayList<Integer>();
 	private ArrayList<Integer> larr1=new ArrayList<Integer>();
 	private ArrayList<Integer> larr2=new ArrayList<Integer>(); 
 	private ArrayList<Integer> larr3=new ArrayList<Integer>(); 
	public ArrayList<String> titlearr=new ArrayList<String>();
	private ArrayList<String> tarr0=new ArrayList<String>();
	private ArrayList<String> tarr1=new ArrayList<String>();
	private ArrayList<String> tarr2=new ArrayList<String>();
	private ArrayList<String> tarr3=new ArrayList<String>();
 	private View v;
 	private Main_home firsthome;
	private ScrollLayout myscrollview;
	private Main_mine mine;
 	private ButtomView buttom;
 	private Main_clock mainclock;
 	private Mine_myequment mineequmet;
 	private Mine_myequmentinfo equmentinfo;
 	private Mine_related_userinfo relatedinfo;
	private TextView title,backbtn;
	private LinearLayout headbg;
	private RelativeLayout chat;
	private SourcePanel sp;
	/**
	 * Kept so handlerphoto can reach the profile page; the other page-object fields serve the same
	 * kind of callback or refresh.
	 */
	private Userinfo userinfo=null;
	/**
	 * Id of the page last pushed, or of the new top after a pop; fqresume and fqreflush act on
	 * this value.
	 */
	private int layoutid=0;
	public MainFace(LinearLayout _headbg,ButtomView _buttom,RelativeLayout _chat,TextView _backbtn,TextView _titletxt,Context _context,SourcePanel _sp,View _v){
		this.v=_v;
		this.chat=_chat;
		this.buttom=_buttom;
		this.headbg=_headbg;
		this.context=_context;
		this.backbtn=_backbtn;
		backbtn.setVisibility(View.VISIBLE);
		this.title=_titletxt;
		this.sp=_sp;
		myscrollview=(ScrollLayout)v.findViewById(R.id.mainface);
		// Gesture scrolling is turned off, so pages change only through the scrollToScreen calls
		// below.
		myscrollview.setIsScroll(false);
 	}
	public void turntohome(){
		this.currentSelect=0;
		((PublicActivity)context).handlersel(currentSelect);
 		// Empties the scroll view and the lists that layoutarr and titlearr point to before home
 		// is pushed, so home becomes the only entry.
 		fqdestroy();
 		// Resets the dates on SourcePanel to today; the home branch of turnto uses datetitle as
 		// its title.
 		this.sp.datestr=Utils.getDateToString(System.currentTimeMillis(), "yyyy-MM-dd");
 		this.sp.datetitle=Utils.getDateToString(System.currentTimeMillis(), "MM月dd日");
 		turnto(R.layout.main_first);
	}
	public void turnto(int _layoutid){
		this.layoutid=_layoutid;
		// If the layout is already on the stack and is the top, nothing changes; otherwise its
		// view and entries are removed and it is rebuilt at the top. Example: with [main_first,
		// main_five, mine_setting], turnto(main_five) leaves [main_first, mine_setting,
		// main_five]. removeViewAt relies on the child order matching layoutarr.
		int index=layoutarr.indexOf(layoutid);
		if(index!=-1){
			if(index==layoutarr.size()-1){
				return;
			}else{
				myscrollview.removeViewAt(index);
				if(currentSelect==0){
	 				tarr0.remove(larr0.indexOf(layoutid));
	 				larr0.remove(larr0.indexOf(layoutid));
	 				titlearr=tarr0;
	 				layoutarr=larr0;
				}else if(currentSelect==1){
	 				tarr1.remove(larr1.indexOf(layoutid));
	 				larr1.remove(larr1.indexOf(layoutid));
	 				titlearr=tarr1;
	 				layoutarr=larr1;
				}else if(currentSelect==2){
	 				tarr2.remove(larr2.indexOf(layoutid));
	 				larr2.remove(larr2.indexOf(layoutid));
	 				titlearr=tarr2;
	 				layoutarr=larr2;
				}else if(currentSelect==3){
	 				tarr3.remove(larr3.indexOf(layoutid));
	 				larr3.remove(larr3.indexOf(layoutid));
	 				titlearr=tarr3;
	 				layoutarr=larr3;
				} 
			}
		}
		buttom.setBackgroundResource(R.color.gray);
		headbg.setBackgroundResource(R.color.gray);
 		View v=View.inflate(context, layoutid, null);
 		// The tag is the layout id, which fqkeyback uses to find the top view.
 		v.setTag(layoutid);
 		myscrollview.addView(v,myscrollview.getLayoutParams().width, myscrollview.getLayoutParams().height);
 		String titlestr="";
 		// Each branch builds the page object bound to the new view and picks its title; a layout
 		// not listed here is still pushed, with an empty title.
 		if(layoutid==R.layout.main_first){
 			titlestr=sp.datetitle;
 			backbtn.setText("");
 			firsthome=new Main_home(title,this,context,sp, v);
 			buttom.setBackgroundResource(R.color.gray);
 			headbg.setBackgroundResource(R.color.gray);
		}else if(layoutid==R.layout.main_second){
			mainclock=new Main_clock(this,context,sp,v);
 	 		titlestr="关爱";
 	 	}else if(layoutid==R.layout.main_five){
 	 		mine=new Main_mine(this,context,sp,v);
 	 		mine.resume();
 	 		titlestr="我的";
 	 	}else if(layoutid==R.layout.guanai_area){
 	 		chat.setVisibility(View.GONE);	
 	 		new MapShow(context,sp,v);
 	 		titlestr="位置服务";
 		}else if(layoutid==R.layout.main_notice){
 			new Main_notice(context,sp,v);
 			titlestr="消息中心";
		}else if(layoutid==R.layout.mine_setting){
			new Mine_setting(context,sp,v);
 			titlestr="设置";
		}else if(layoutid==R.layout.mine_aboutus){
			new Mine_about(context,sp,v);
 			titlestr="关于我们";
		}else if(layoutid==R.layout.mine_myequment){
			mineequmet=new Mine_myequment(this,context,sp,v);
 			titlestr="我的设备";
		}else if(layoutid==R.layout.mine_myequment_info){
 			equmentinfo=new Mine_myequmentinfo(this,context,sp,v);
 			titlestr="设备详情";
		}else if(layoutid==R.layout.mine_related_userinfo){
	 		relatedinfo=new Mine_related_userinfo(this,context,sp,v);
 			titlestr="佩戴人信息";
		}else if(layoutid==R.layout.login_checkphone){
 			new Login_checkphone(this,sp,context,v,"editpw");
 	 		titlestr="检测手机号";
		}else if(layoutid==R.layout.login_setpw){
 			new Login_setpw(this,sp,context,v,"editpw");
 	 		titlestr="设置密码";
		}else if(layoutid==R.layout.userinfo){
			userinfo=new Userinfo(this,context,sp,v);
 			titlestr="个人资料";
		}else if(layoutid==R.layout.webview){
 			// The webview title comes from the second slot of sp.pararr, so that slot must be
 			// filled before this call.
 			titlestr=sp.pararr[1];
 			new WebnewsView(context,sp,v);
		}else if(layoutid==R.layout.notice_add){
			titlestr="添加提醒";
			new Clock_add(this,context,sp,v);
 		}else if(layoutid==R.layout.notice_settting){
			titlestr="设置";
			new Clock_setting(this,context,sp,v);
 		}
			// Scrolls to the newly added last child; home passes 1 as the second argument and
			// every other page passes 600.
			if(layoutid==R.layout.main_first){
				myscrollview.scrollToScreen(myscrollview.getChildCount()-1, 1);
			}else{
				myscrollview.scrollToScreen(myscrollview.getChildCount()-1, 600);
			}
			// Records the push on the current tab's pair and repoints layoutarr and titlearr to
			// it.
			if(currentSelect==0){
	 			larr0.add(layoutid);
	 			layoutarr=larr0;
	 			tarr0.add(titlestr);
	 			titlearr=tarr0;
 			}else if(currentSelect==1){
 				larr1.add(layoutid);
 	 			layoutarr=larr1;
 	 			tarr1.add(titlestr);
 	 			titlearr=tarr1;
 			}else if(currentSelect==2){
 	 			larr2.add(layoutid);
 	 			layoutarr=larr2;
  	 			tarr2.add(titlestr);
 	 			titlearr=tarr2;
 			}else if(currentSelect==3){
 	 			larr3.add(layoutid);
 	 			layoutarr=larr3;
  	 			tarr3.add(titlestr);
 	 			titlearr=tarr3;
 			} 
 		// Home hands the title view to Main_home and calls its fqresume instead of using titlestr;
 		// every other page shows titlestr.
 		if(layoutid==R.layout.main_first){
 			if(firsthome!=null){
 	 			firsthome.fqresume();
 			}
 	 	}else{
 	 		title.setText(titlestr);
 	 	}
 		// With more than one page, the back button is shown and the avatars are hidden. At the
 		// root the avatar flags depend on the tab, and tabs 2 and 3 show none.
 		if(layoutarr.size()>1){
 			backbtn.setText("返回");
 			((PublicActivity)context).showorhideavatar(false, false, false);
 			backbtn.setVisibility(View.VISIBLE);
 		}else{
 	 		if(currentSelect==0){
 	 			((PublicActivity)context).showorhideavatar(true, false, false);
 	 		}else if(currentSelect==1){
 	 			((PublicActivity)context).showorhideavatar(true, false, true);
 	 		}else{
 	 			((PublicActivity)context).showorhideavatar(false, false, false);
 	 		}
 			backbtn.setVisibility(View.GONE);
 		}
 	}
 
	
	public void fqkeyback(){
  		// Does nothing at a tab's root, so the first page is never popped.
  		if(layoutarr.size()>1){
  			// The top view is found by its layout-id tag, and the pair's last entries are then
  			// dropped to match.
  			View disview=myscrollview.findViewWithTag(layoutarr.get(layoutarr.size()-1));
  			disview.clearFocus();
  			myscrollview.removeView(disview);
 			if(currentSelect==0){
 				larr0.remove(larr0.size()-1);
 				layoutarr=larr0;
 				tarr0.remove(tarr0.size()-1);
 				titlearr=tarr0;
 			}else if(currentSelect==1){
 				larr1.remove(larr1.size()-1);
 				layoutarr=larr1;
 				tarr1.remove(tarr1.size()-1);
 				titlearr=tarr1;
 			}else if(currentSelect==2){
 				larr2.remove(larr2.size()-1);
 				layoutarr=larr2;
 				tarr2.remove(tarr2.size()-1);
 				titlearr=tarr2;
 			}else if(currentSelect==3){
 				larr3.remove(larr3.size()-1);
 				layoutarr=larr3;
 				tarr3.remove(tarr3.size()-1);
 				titlearr=tarr3;
 			} 
 			// The new top's id becomes layoutid, so later fqresume and fqreflush calls target it.
 			layoutid=layoutarr.get(layoutarr.size()-1);
 			// Returning to the phone-check page or home scrolls with 0 as the second argument;
 			// other pages use 600.
 			if(layoutarr.get(layoutarr.size()-1)==R.layout.login_checkphone){
 				myscrollview.scrollToScreen(myscrollview.getChildCount()-1, 0);
 			}else if(layoutarr.get(layoutarr.size()-1)==R.layout.main_first){
				myscrollview.scrollToScreen(myscrollview.getChildCount()-1, 0);
			}else{
				myscrollview.scrollToScreen(myscrollview.getChildCount()-1, 600);
			}
			// Some pages reload when uncovered: home resumes and shows chat again, the clock list
			// refetches, the mine page resumes, and the device page calls handlernet. Every page
			// except home takes its title from titlearr.
			if(layoutarr.get(layoutarr.size()-1)==R.layout.main_first){
	 			if(firsthome!=null){
	 	 			firsthome.fqresume();
	 			}
	 			chat.setVisibility(View.VISIBLE);
	 			buttom.setBackgroundResource(R.color.gray);
	 			headbg.setBackgroundResource(R.color.gray);
	 		}else if(layoutarr.get(layoutarr.size()-1)==R.layout.main_second){
				if(mainclock!=null){
					mainclock.initlistview();
	 			}
				title.setText(titlearr.get(titlearr.size()-1));
	 		}else if(layoutarr.get(layoutarr.size()-1)==R.layout.main_five){
				if(mine!=null){
					mine.resume();
	 			}
				title.setText(titlearr.get(titlearr.size()-1));
	 		}else if(layoutarr.get(layoutarr.size()-1)==R.layout.mine_myequment){
				if(mineequmet!=null){
					mineequmet.handlernet();
	 			}
				title.setText(titlearr.get(titlearr.size()-1));
	 		}else{
	  	 		title.setText(titlearr.get(titlearr.size()-1));
	 		}
	 		if(layoutarr.size()>1){
	 			backbtn.setText("返回");
	 			((PublicActivity)context).showorhideavatar(false, false, false);
	 			backbtn.setVisibility(View.VISIBLE);
	 		}else{
		 		if(currentSelect==0){
		 			((PublicActivity)context).showorhideavatar(true, false, false);
		 		}else if(currentSelect==1){
		 			((PublicActivity)context).showorhideavatar(true, false, true);
		 		}else{
		 			((PublicActivity)context).showorhideavatar(false, false, false);
		 		}
	 			backbtn.setVisibility(View.GONE);
	 		}
  		}
  	}
	//扫描后的回掉专用
	public void fqscan(String result){
		// sp.pararr is filled before turnto so the value is already in place when the
		// device-detail page is built.
		sp.pararr=new String[]{"related",result};
 		turnto(R.layout.mine_myequment_info);
 	}
	public void fqresume(){
		// Acts only when the top page is the mine or home page and its object exists; otherwise it
		// does nothing.
		if(layoutid==R.layout.main_five){
			if(mine!=null){
				mine.resume();
 			}
		}
		if(layoutid==R.layout.main_first){
			if(firsthome!=null){
				firsthome.HomeResume();
 			}
		}
	}
	public void fqreflush(){
 		Log.d("ck", "fqreflush:"+layoutid+" 2130903105 "+firsthome);
 		// Only the clock list and the home date respond; any other top page ignores a refresh.
 		if(layoutid==R.layout.main_second){
     		if(mainclock!=null){
     			mainclock.initlistview();
     		}
     	}else if(layoutid==R.layout.main_first){
     		if(firsthome!=null){
     			firsthome.reflushdate();
     		}
     	}
 	}
 	/**fromcode 2我的页面 5修改资料 8修改佩戴人信息 11修改设备头像**/
 	public void handlerphoto(Bitmap pic,int fromcode){
 		// A code other than the four listed, or a page that was never built, drops the picture.
 		if(fromcode==2){
 			if(mine!=null){
 				mine.handlerphoto(pic);
 			}
 		}else if(fromcode==5){
 			if(this.userinfo!=null){
 				userinfo.handlerphoto(pic);
 			}
		}else if(fromcode==8){
			if(relatedinfo!=null){
				relatedinfo.handlerphoto(pic);
 			}
		}else if(fromcode==11){
			if(equmentinfo!=null){
				equmentinfo.handlerphoto(pic);
 			}
		}
  	}
 	
	public void fqdestroy(){
		// Clears the views and whichever lists layoutarr and titlearr refer to; the other tabs'
		// lists and the page-object fields are kept.
		myscrollview.removeAllViews();
 		layoutarr.clear();
 		titlearr.clear();
 	}
}
