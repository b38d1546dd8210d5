/*
 * Operation whose name is the fixed string car_meta_put.
 */
package ee.brivono.framework.mobile.upload;

public class CarMetaOp implements Operation {

    @Override
    public String getName() {

        return "car_meta_put";
    }
}
