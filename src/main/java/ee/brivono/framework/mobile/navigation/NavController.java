package ee.brivono.framework.mobile.navigation;

/**
 * The type of ParkingController's field navController. Nothing uses a member of it, so it has none.
 */
public class NavController {
}
