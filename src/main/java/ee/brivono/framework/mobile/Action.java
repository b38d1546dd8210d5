/*
 * Single callback with no arguments or result, run through perform.
 */
package ee.brivono.framework.mobile;

public interface Action {
    public void perform();
}
