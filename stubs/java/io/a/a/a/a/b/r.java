// Stand-in for the obfuscated crash reporter's SDK core (io.a.a.a.a.b.r): the device id manager.
package io.a.a.a.a.b;

public class r {
}
