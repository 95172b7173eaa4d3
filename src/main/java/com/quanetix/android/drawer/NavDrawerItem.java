package com.quanetix.android.drawer;

/**
 * The general app tasks (support, feedback, rating, the maker's other apps, about) that
 * UBActivity.performGeneralAppDrawerTasks performs for the rows that ask for them.
 */
public class NavDrawerItem {

	public enum DrawerType { GET_SUPPORT, GIVE_FEEDBACK, RATE_THIS_APP, UNBOUND_APPS, ABOUT_US }
}
