/*
 * Turns a message into a confirm dialog with an extra action when the message contains a phone
 * number matched by configured patterns or a configured website word. Patterns, actions, links and
 * button texts are all read from numbered resource keys through controller.resolve.
 */
package com.app.core.logic.messages;

import com.parking.app.ParkingController;
import com.app.payment.PairListener;
import com.codename1.l.r;

import ee.brivono.framework.mobile.SerialPair;
import ee.brivono.framework.mobile.components.NumberFieldParser;
import ee.brivono.framework.mobile.components.TextMatch;

import java.util.Vector;

public class CallPatterns {

	public static boolean showCallMessage(final ParkingController controller, String msg, final Runnable onHandled,
			String caption) {
		final SerialPair p = findCallAction(controller, msg);
		final SerialPair p2 = findWebsiteLink(controller, msg);
		if (p != null || p2 != null) {
			if (caption == null) {
				caption = "";
			}
			String ok = controller.resolve("messageOkCommand");
			boolean call = p != null;
			// A call action wins when both are found; its first value is the button text and its
			// second the number or link.
			String b2 = call ? p.getFirst() : p2.getFirst();
			final boolean _call = call;
			controller.showConfirm(caption, msg, ok, b2, null, new PairListener() {

				@Override
				public void onPairChanged(final boolean sourceState, boolean value) {
					if (onHandled != null) {
						controller.runOnFormThread(new Runnable() {

							@Override
							public void run() {
								onHandled.run();
							}

						});
					}
					// The second button either dials the number or opens the link
					if (!sourceState) {
						if (_call) {
							controller.dialPhone(p.getSecond());
						} else {
							controller.openFormInternal(p2.getSecond(), (r) null, false);
						}
					}
				}

			});
			return true;
		}
		return false;
	}

	/**
	 * Keys are read from 1 upward and stop at the first missing or empty one: with patterns 1, 2
	 * and 4 set, only 1 and 2 are used.
	 */
	public static NumberFieldParser getCallSearchPatterns(ParkingController controller) {
		Vector pats = new Vector();
		int i = 1;
		while (true) {
			String pattern = controller.resolve("callSearchPattern" + i);
			if (pattern != null && pattern.length() > 0) {
				pats.addElement(pattern);
			} else {
				break;
			}
			i++;
		}
		return new NumberFieldParser(pats);
	}

	private static SerialPair findCallAction(ParkingController controller, String msg) {
		NumberFieldParser pars = getCallSearchPatterns(controller);
		TextMatch m = pars.findNumber(msg);
		if (m != null) {
			// The action text is looked up by the index of the pattern that matched, so each
			// pattern can carry its own button.
			String callAction = controller.resolve("callAction" + m.getPatternIndex());
			if (callAction != null && callAction.length() > 0) {
				return new SerialPair(callAction, m.getNumber());
			}
		}
		return null;
	}

	private static SerialPair findWebsiteLink(ParkingController controller, String msg) {
		for (int i = 1;; i++) {
			String pattern = controller.resolve("openedWebsiteInMessage" + i);
			if (pattern != null && pattern.length() > 0) {
				// A match lacking link or button text does not stop the search; later indices are
				// still tried.
				if (containsWord(pattern, msg)) {
					String link = controller.resolve("openedWebsiteInMessageLink" + i);
					String butt = controller.resolve("openWebsiteInMessageButtonText" + i);
					if (link != null && link.length() > 0 && butt != null && butt.length() > 0) {
						return new SerialPair(butt, link);
					}
				}
			} else {
				break;
			}
		}
		return null;
	}

	// True when word occurs in s and is followed by the end, a space or punctuation
	private static boolean containsWord(String word, String s) {
		// Only the character after the match is checked. Example: word park in "parking. park!"
		// fails at 0 on i, then matches at 9 before !.
		int idx = s.indexOf(word);
		while (idx >= 0) {
			if (word.length() + idx == s.length()) {
				return true;
			}
			char c = s.charAt(idx + word.length());
			if ((c == ' ') || (c == '.') || (c == '!') || (c == ',')) {
				return true;
			}
			// Searching from idx + 1 also finds overlapping occurrences.
			idx = s.indexOf(word, idx + 1);
		}
		return false;
	}

}
