// Stand-in for the obfuscated crash reporter's SDK core (io.a.a.a.f): told when a kit has initialised.
package io.a.a.a;

public interface f<Result> {
}
