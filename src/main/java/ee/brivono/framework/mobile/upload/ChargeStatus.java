/*
 * Status with four states coded 1 to 4: activated, notDetermined, disabled and skippedOnce.
 * Instances are created only through the static factories, and nameOf maps each code to its name.
 */
package ee.brivono.framework.mobile.upload;

public class ChargeStatus {

    private int value;

    private ChargeStatus( int value) {

        this.value = value;
    }

    public boolean isActivated() {

        return value == 1;
    }

    public static ChargeStatus notDetermined() {

        return new ChargeStatus( 2);
    }

    public static ChargeStatus activated() {

        return new ChargeStatus( 1);
    }

    public static ChargeStatus fromName( String type) {

        // Tries each code's name in turn, e.g. skippedOnce gives 4. An unknown or null type falls
        // back to 2, notDetermined.
        for ( int i = 1; i <= 4; ++i) {

            String t = nameOf( i);

            if ( t != null && t.equals( type)) {

                return new ChargeStatus( i);
            }
        }

        return new ChargeStatus( 2);
    }

    public String getName() {

        return nameOf( value);
    }

    @Override
    public String toString() {

        return "auto charge status: " + nameOf( value);
    }

    private static String nameOf( int value) {

        switch ( value) {

            case 1: return "activated";
            case 2: return "notDetermined";
            case 3: return "disabled";
            case 4: return "skippedOnce";
        }

        // Any code outside 1 to 4 also reads as notDetermined.
        return "notDetermined";
    }
}
