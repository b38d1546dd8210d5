// Stand-in for the obfuscated Codename One UI layer: ListModel, items and a selected index.
package com.codename1.l.e;

public interface g<T> {
    int a();

    Object a(int index);

    void a(Object item);

    int b();

    void b(int index);

    void c(int index);
}
