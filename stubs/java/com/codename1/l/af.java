// Stand-in for the obfuscated Codename One UI layer: a class named only as a field type.
package com.codename1.l;

// Role uncertain: a component (the scanner header reads its size and style through MenuLayout.getIndicatorRow()).
public class af extends j {
}
