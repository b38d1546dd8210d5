/*
 * Serves the "now-exception-formatter" protocol: running the task with an Exception returns a
 * short description of its top stack frame.
 */
package ee.brivono.framework.mobile.android;

import ee.brivono.framework.mobile.ConnectionManager.ProtocolHandler;
import ee.brivono.framework.mobile.Task;

import java.io.IOException;

public class ExceptionFormatter implements Task {

    public static void register() {
        new ExceptionFormatterFactory("now-exception-formatter");
    }

    @Override
    public Object run2(Object caller) throws Exception {
        if (!(caller instanceof Exception)) {
            System.out.println("Error format failed: caller is not an Exception");
            return null;
        }
        StackTraceElement[] stack = ((Exception) caller).getStackTrace();
        // Yields "pkg.Class.method (File.java:42)"; without a file name it is "pkg.Class.method
        // (42)", with neither file nor positive line just "pkg.Class.method", and "" for an empty
        // stack.
        return (stack.length > 0 ? stack[0].getClassName() + "." + stack[0].getMethodName() + ((stack[0].getFileName() != null || stack[0].getLineNumber() > 0) ? " (" + (stack[0].getFileName() != null ? stack[0].getFileName() + ":" : "") + stack[0].getLineNumber() + ")" : "") : "");
    }

    private static class ExceptionFormatterFactory extends ProtocolHandler {
        public ExceptionFormatterFactory(String protocol) {
            super(protocol);
        }

        @Override
        public Task open(String extension) {
            // The task has no state, so a fresh one is returned per open without being added to
            // the live tasks.
            return new ExceptionFormatter();
        }
    }

    @Override
    public void close2() throws IOException {
    }
}
