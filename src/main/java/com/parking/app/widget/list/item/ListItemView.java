package com.parking.app.widget.list.item;

/**
 * The type of ParkingController's field listItemView. Nothing uses a member of it, so it has none.
 */
public class ListItemView {
}
