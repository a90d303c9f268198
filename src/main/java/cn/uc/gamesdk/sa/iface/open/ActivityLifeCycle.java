package cn.uc.gamesdk.sa.iface.open;

/**
 * The game activity's lifecycle callbacks in the order Android calls them. The plugin receives
 * the ordinal.
 */
public enum ActivityLifeCycle {
	ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_RESTART, ON_DESTROY
}
