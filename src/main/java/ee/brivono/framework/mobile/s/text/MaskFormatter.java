package ee.brivono.framework.mobile.s.text;

import java.util.Vector;

/**
 * This class is used to format a String according to a mask:
 * <ul>
 * <li>one or more '#'
 * <li>separators (' ' or '-')
 * <li>a '+' at the beginning of the mask, which keeps a leading '+' of the input in front of the result.
 * </ul>
 * Any other character in the mask leaves the input unchanged.
 * Some examples:
 * mask="### ### ## ##" input="#34834" = "#34 834"
 * mask="### ### ## ##" input="1234567890" = "123 456 78 90"
 * mask="### ### ## ##" input="+1234567" = "+12 345 67"
 */
public class MaskFormatter {
    /**
     * Formats a String according to a mask
     * @param mask mask
     * @param input any String
     * @return formatted String
     */
	public static String format(String mask, String input) {
		// Passing false keeps input that does not fit the mask, appended after the last segment
		// with no separator.
		return formatOptional(mask, input, false);
	}
	
	
    /**
     * Formats a String according to a mask
     * @param mask mask
     * @param input any String
     * @param allowOverflow false to append the part of the input that does not fit the mask, true to drop it
     * @return formatted String
     */
	public static String formatOptional(String mask, String input, boolean allowOverflow) {
		// Each run of '#' becomes one segment, recording whether a ' ' or '-' came before it.
		Vector segments = new Vector();
		boolean stop = false;
		int counter = 0;
		int length = 0;
		int i;
        int masklen = mask.length();
		boolean plus = false;
		// whether the separator before the current segment was '-'
		boolean hyphen = false;
        /*parse the mask into MaskSegment objects*/
        for (i = 0; !stop && i < masklen; i++) {
            char currentChar = mask.charAt(i);
            switch (currentChar) {
                case '+':
                    if (i == 0) {
                        plus = true;
                    } else {
                        // A '+' anywhere but the first position stops parsing, so the input is
                        // returned unchanged.
                        stop = true;
                    }
                    break;

                case '#':
					counter++;
					break;

				case ' ':
                case '-':
					segments.addElement(new MaskSegment(hyphen, counter));
					// The separator is stored with the segment that follows it, so it is written
					// in front of that segment.
					hyphen = currentChar == '-';
					counter = 0;
					break;

				default:
					stop = true;
					break;
			}
		}
		
		// Any other mask character also returns the input as given, with its own spaces kept.
		if (stop) {
			return input;
		}
		
		if (counter > 0) {
			segments.addElement(new MaskSegment(hyphen, counter));
		}

        /* apply the parsed mask to the input */
        StringBuffer output = new StringBuffer();
		StringBuffer onlyDigits = new StringBuffer();
		
		// Spaces and hyphens in the input are dropped so the mask's separators replace them; any
		// other character, such as '#', counts as a digit.
		for (i = 0; i < input.length(); i++) {
			char currentChar = input.charAt(i);
			if (currentChar != ' ' && currentChar != '-') {
				onlyDigits.append(currentChar);
			}
		}
		
		String in = onlyDigits.toString();
		int segmentIndex = 0;
		i = 0;
		
		// The '+' is kept only if the mask starts with '+'. Setting length to 1 stops a separator
		// being written right after it.
		if (in.length() > 0 && plus && in.charAt(0) == '+') {
			output.append("+");
			i++;
			length = 1;
		}
		
		while (i < in.length() && segmentIndex < segments.size()) {
			MaskSegment ms = (MaskSegment) segments.elementAt(segmentIndex);
			if (i > length) {
				output.append(ms.getHyphen() ? "-" : " ");
			}
			
			// The last segment may be cut short. i still advances by the full segment length, so
			// it can pass the input length, and nothing is appended after.
			int len = i + ms.getLength() > in.length() ? in.length() : i + ms.getLength();
			output.append(in.substring(i, len));
			i += ms.getLength();
			segmentIndex++;
		}

		// Example: mask "## ##" and input "123456" give "12 34", then "56" is appended, giving "12
		// 3456".
		if (!allowOverflow && i < in.length()) {
			output.append(in.substring(i));
		}
		
		return output.toString();
	}
}
