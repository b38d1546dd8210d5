/*
 * Adapts PairListener for index events: onPairChanged has an empty body, so subclasses implement
 * only onIndex.
 */
package com.app.payment;

public abstract class IndexListener implements PairListener {
	public abstract void onIndex(int n);
	@Override
	public void onPairChanged(boolean accepted, boolean flag) {}
}
