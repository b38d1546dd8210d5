package com.parking.app.login;

/**
 * The type of ParkingController's field apiClient (kept through getApiClient/setApiClient, which nothing calls). Nothing uses a member of it, so it has none.
 */
public class ApiClient {
}
