package com.parking.app;

/**
 * The account type that gets no subscription button. Null, as long as nothing sets it, hides none.
 */
class SubscriptionFilter {

	static String hiddenAccountType;
}
