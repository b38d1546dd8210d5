/*
 * Operation whose name is the fixed string phone_meta_put.
 */
package ee.brivono.framework.mobile.upload;

public class PhoneMetaOp implements Operation {

    @Override
    public String getName() {

        return "phone_meta_put";
    }
}
