/*
 * Callback pair set on HandlerNet: complate gets the response object, and handlererror takes no
 * arguments.
 */
package com.raltenex.ring.Interface;

public interface OnComPlate {
	public void handlererror();

	public void complate(Object obj);

}
