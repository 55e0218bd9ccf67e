/*
 * Turns 1 through 15 into Chinese numerals, for example 12 gives "十二". Zero, negative numbers and
 * anything from 16 upward fall through every branch and return the empty string.
 */
package com.raltenex.ring.common;

public class IntToChinese {

	public static String toChinese(int num)
	{
		String str="";
		
		if(num<16)
		{
			if(num==1)
				str="一";
			else if(num==2)
				str="二";
			else if(num==3)
				str="三";
			else if(num==4)
				str="四";
			else if(num==5)
				str="五";
			else if(num==6)
				str="六";
			else if(num==7)
				str="七";
			else if(num==8)
				str="八";
			else if(num==9)
				str="九";
			else if(num==10)
				str="十";
			else if(num==11)
				str="十一";
			else if(num==12)
				str="十二";
			else if(num==13)
				str="十三";
			else if(num==14)
				str="十四";
			else if(num==15)
				str="十五";
		}
		
		
		return str;
	}
}
