/*
 * Holds the styling and state for one tab button: a label, integer background values for selected,
 * unselected and base states, ColorStateList colours, and an isupdate flag. It has only plain
 * getters and setters with no logic. Only label has a non-null default, so every ColorStateList
 * field stays null until it is set.
 */
package com.raltenex.ring.obj;

import android.content.res.ColorStateList;

public class TabbtnObj {
	private String label = "";
	private int unselbg;
	private ColorStateList labelcolor;
	private ColorStateList color;
	private int selbg;
	private int btnbg;
	private ColorStateList selcolor;
	private boolean isupdate;
	/**
	 * The boolean getter is named isIsupdate because the field is named isupdate.
	 */
	public boolean isIsupdate() {
		return isupdate;
	}
	public void setIsupdate(boolean isupdate) {
		this.isupdate = isupdate;
	}
	public int getBtnbg() {
		return btnbg;
	}
	public void setBtnbg(int btnbg) {
		this.btnbg = btnbg;
	}
	public ColorStateList getLabelcolor() {
		return labelcolor;
	}
	public void setLabelcolor(ColorStateList labelcolor) {
		this.labelcolor = labelcolor;
	}
	public ColorStateList getColor() {
		return color;
	}
	public void setColor(ColorStateList color) {
		this.color = color;
	}
	public int getUnselbg() {
		return unselbg;
	}
	public void setUnselbg(int unselbg) {
		this.unselbg = unselbg;
	}
	public int getSelbg() {
		return selbg;
	}
	public void setSelbg(int selbg) {
		this.selbg = selbg;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public ColorStateList getSelcolor() {
		return selcolor;
	}
	public void setSelcolor(ColorStateList selcolor) {
		this.selcolor = selcolor;
	}

	
}
