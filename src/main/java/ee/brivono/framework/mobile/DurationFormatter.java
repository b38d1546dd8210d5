/*
 * Turns a number of seconds into text and can wrap that formatter in a DurationSource. In labelled
 * form, units are words read from the Resolver, largest unit first, and zero units are left out.
 * Keys ending in 1 select the singular word. In compact form, 90061 seconds becomes 1-01:01:01 and
 * 125 seconds becomes 02:05.
 */
package ee.brivono.framework.mobile;

import ee.brivono.framework.mobile.collections.Storage;
import ee.brivono.framework.mobile.data.Resolver;
import ee.brivono.framework.mobile.model.DurationSource;
import ee.brivono.framework.mobile.net.Countable;

public class DurationFormatter {

	public static DurationSource createFormatter(final Resolver resolver, final Storage list, final boolean hasLimits, final Countable counter) {

		return new DurationSource() {
			@Override
			public String getLabel(int value) {
				return DurationFormatter.formatDuration(resolver, value, true);
			}

			@Override
			public int getSize() {
				
				int count = counter.count();
				
				if (count < 0) {
					// A negative count falls back to one day, which is 86400 seconds.
					return 24 * 60 * 60;
				} else {
					return count;
				}
			}

			@Override
			public Storage createList() {
				return list;
			}

			@Override
			public boolean hasTimeLimit() {
				return hasLimits;
			}
		};
	}

	public static String formatDuration(Resolver resolver, int totalSeconds, boolean showLabels) {
		
		return formatDurationFull(resolver, totalSeconds, showLabels, true, true);
	}

	public static String formatDurationFull(Resolver resolver, int totalSeconds, boolean showLabels, boolean showSeconds, boolean showMinutes) {
		
		StringBuffer result = new StringBuffer();
		
		if (totalSeconds >= 24 * 60 * 60) {
			
			int days = totalSeconds / (24 * 60 * 60);
			result.append(days);
			
			if (showLabels) {
				
				result.append(" ");
				result.append(resolver.resolve(days == 1 ? "formatD1" : "formatD"));
				result.append(" ");
			} else {
				result.append("-");
			}
			totalSeconds -= days * 24 * 60 * 60;
		}
		
		// Without labels, hours are printed whenever days were, even when they are zero, so 86400
		// gives 1-00:00:00.
		if (totalSeconds >= 60 * 60 || (result.length() > 0 && ! showLabels)) {
			
			int hours = totalSeconds / (60 * 60);
			
			if (showLabels) {
				
				result.append(hours);
				result.append(" ");
				result.append(resolver.resolve(hours == 1 ? "formatH1" : "formatH"));
				result.append(" ");
			} else {
				
				// The leading zero is added only after a day prefix, so 3700 seconds gives 1:01:40
				// rather than 01:01:40.
				result.append(hours < 10 && result.length() > 0 ? "0" : "").append(hours);
				result.append(":");
			}
			totalSeconds -= hours * 60 * 60;
		}
		
		if (totalSeconds >= 60 || ! showLabels) {
			
			// When showMinutes is false the minutes are not subtracted, so the seconds part
			// includes them and 125 prints as 125.
			if (showMinutes) {
				
				int minutes = totalSeconds / 60;
				
				if (showLabels) {
					
					result.append(minutes);
					result.append(" ");
					result.append(resolver.resolve(minutes == 1 ? "formatM1" : "formatM"));
					result.append(" ");
				} else {
					
					result.append(minutes < 10 ? "0" : "").append(minutes);
					result.append(":");
				}
				totalSeconds -= minutes * 60;
			}
		}
		
		if (showSeconds) {
			
			if (totalSeconds > 0 || ! showLabels) {
				
				if (showLabels) {
					
					result.append(totalSeconds);
					result.append(" ");
					result.append(resolver.resolve(totalSeconds == 1 ? "formatS1" : "formatS"));
				} else {
					
					result.append(totalSeconds < 10 ? "0" : "").append(totalSeconds);					
				}
			}
		}
		
		// With labels and 0 seconds nothing is appended, so the result is an empty string.
		return result.toString().trim();
	}	
}
