// Stand-in for the obfuscated Codename One UI layer: UITimer, a task run on the UI thread while its form is the current one.
package com.codename1.l.h;

import com.codename1.l.r;

public class f {
    private final int ms;
    private final boolean repeat;
    private final r form;
    private final Runnable task;
    private long due;

    private final com.codename1.l.a.a_2 animation = new com.codename1.l.a.a_2() {
        public boolean c() {
            if (System.currentTimeMillis() >= due) {
                if (repeat) {
                    due = System.currentTimeMillis() + ms;
                } else {
                    form.d(this);
                }
                task.run();
            }
            return false;
        }

        public void a(com.codename1.l.s g) {
        }
    };

    private f(int ms, boolean repeat, r form, Runnable task) {
        this.ms = ms;
        this.repeat = repeat;
        this.form = form;
        this.task = task;
        this.due = System.currentTimeMillis() + ms;
    }

    /** timer(ms, repeat, form, task): ticks with the form's animations, so it waits while another form shows. */
    public static f a(int ms, boolean repeat, r form, Runnable task) {
        f timer = new f(ms, repeat, form, task);
        form.a(timer.animation);
        return timer;
    }
}
