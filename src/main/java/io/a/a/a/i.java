/*
 * Abstract base for a task that produces a Result and is ordered by an annotation read in the
 * constructor. a(Context, c, f, r) must run before the task is used: it stores the shared c and
 * wraps the context in a d built from b() and the path from t(). It also keeps the callback and
 * the config. p then passes c.e() and a single null argument to the h helper.
 */
package io.a.a.a;

import android.content.Context;

import io.a.a.a.a.b.r;

import java.io.File;
import java.util.Collection;

public abstract class i<Result> implements Comparable {
    Context g;
    c e_3;
    h<Result> f = new h<>(this);
    final io.a.a.a.a.c.d j_3;
    f<Result> h;
    r i_3;

    public i() {
        // The annotation may be absent, which leaves j_3 null; u() reports that case.
        this.j_3 = getClass().getAnnotation(io.a.a.a.a.c.d.class);
    }

    protected abstract Result f();

    public abstract String b();

    public abstract String a();

    protected boolean o_() {
        return true;
    }

    protected void b(Result result) {
    }

    protected void a(Result result) {
    }

    void a(Context context, c fabric, f<Result> callback, r config) {
        this.e_3 = fabric;
        this.g = new d(context, b(), t());
        this.h = callback;
        this.i_3 = config;
    }

    final void p() {
        this.f.a(this.e_3.e(), new Void[]{null});
    }

    protected r q() {
        return this.i_3;
    }

    public Context r() {
        return this.g;
    }

    public c s() {
        return this.e_3;
    }

    protected Collection<io.a.a.a.a.c.l> v() {
        return this.f.c();
    }

    public String t() {
        // Example: if b() returns x and the separator is /, the path is .Fabric/x.
        return ".Fabric" + File.separator + b();
    }

    /**
     * Sorts this after another when its annotation names the other's type. Otherwise an annotated
     * instance sorts after an unannotated one, and two of the same kind compare equal.
     */
    public int a(i another) {
        if (b(another)) {
            return 1;
        }
        if (another.b(this)) {
            return -1;
        }
        if (!u() || another.u()) {
            if (u() || !another.u()) {
                return 0;
            }
            return -1;
        }
        return 1;
    }

    // True when the annotation lists a type that the other instance is assignable to.
    boolean b(i another) {
        if (u()) {
            for (Class cls : this.j_3.a()) {
                if (cls.isAssignableFrom(another.getClass())) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean u() {
        return this.j_3 != null;
    }

    @Override
    public int compareTo(Object obj) {
        return a((i) obj);
    }
}
