/*
 * Declares one callback, updatenum, which passes a single int value.
 */
package com.raltenex.ring.Interface;

public interface UdFDnumListener {
	void updatenum(int num);
}
