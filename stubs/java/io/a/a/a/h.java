// Stand-in for the obfuscated crash reporter's SDK core (io.a.a.a.h): a kit's initialisation task,
// which runs the kit's f() on the given executor when o_() allows it and hands the result to b().
package io.a.a.a;

import io.a.a.a.a.c.l;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Executor;

public class h<Result> {
    private final i<Result> kit;
    private final Collection<l> dependencies = new ArrayList<l>();

    public h(i<Result> kit) {
        this.kit = kit;
    }

    public void a(Executor executor, Void... params) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (kit.o_()) {
                    kit.b(kit.f());
                }
            }
        });
    }

    public Collection<l> c() {
        return dependencies;
    }
}
