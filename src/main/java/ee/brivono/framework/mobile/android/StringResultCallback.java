/*
 * A ResultCallback2 that also answers, per string, whether it accepts that data.
 */
package ee.brivono.framework.mobile.android;

public interface StringResultCallback extends ResultCallback2 {

    boolean accepts(String data);

}
