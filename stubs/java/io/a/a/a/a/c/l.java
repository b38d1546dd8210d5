// Stand-in for the obfuscated crash reporter's SDK core (io.a.a.a.a.c.l): a task another waits for.
package io.a.a.a.a.c;

public interface l {
}
