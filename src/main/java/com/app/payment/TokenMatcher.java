package com.app.payment;

/**
 * Looks for specific token in a string.
 */
public class TokenMatcher {

    private String text;

    public TokenMatcher (String text) {
	this.text = text;
    }

    /**
     * Check if this text contains given token as a '|'-separated item, possibly padded with spaces.
     *
     * @param token	token to search.
     * @return true if token is present in text.
     */
    public boolean containsToken (String token) {
	int startIdx = 0;
	do {
	    int tokenStart = text.indexOf (token, startIdx);
	    if (tokenStart < 0) {
		return false;
	    }
	    // Only spaces may separate the token from a '|' or from either end of the text. "x | b"
	    // contains "b"; "ab|c" does not.
	    if (isBoundaryBefore (tokenStart) && isBoundaryAfter (tokenStart + token.length () - 1)) {
		return true;
	    } else {
		// A rejected occurrence is skipped and the search resumes after it.
		startIdx = tokenStart + token.length ();
	    }
	} while (true);
    }

    /**
     * Spaces are skipped backwards, recursively. The start of the text counts as a boundary.
     */
    private boolean isBoundaryBefore (int charIdx) {
	if (charIdx <= 0) {
	    return true;
	}
	char prevChar = text.charAt (charIdx - 1);
	if ('|' == prevChar) {
	    return true;
	}
	if (' ' == prevChar) {
	    return isBoundaryBefore (charIdx - 1);
	}
	return false;
    }

    private boolean isBoundaryAfter (int charIdx) {
	// An index at or past the last character means the token ends the text.
	if (charIdx >= text.length () - 1) {
	    return true;
	}
	char prevChar = text.charAt (charIdx + 1);
	if ('|' == prevChar) {
	    return true;
	}
	if (' ' == prevChar) {
	    return isBoundaryAfter (charIdx + 1);
	}
	return false;
    }
}
