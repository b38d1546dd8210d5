package com.parking.app.flow.card.command;

/**
 * The type of ParkingController's field cardCommandHandler (kept through getCommandHandler/setCommandHandler, which nothing calls). Nothing uses a member of it, so it has none.
 */
public class CommandHandler {
}
