/*
 * Constants shared across the SDK for reaching the island app: its package name, the service
 * component and intent actions, how long island states last, and the keys and values carried in
 * intents and extras. The component string, the service name and two broadcast actions are built
 * by prefixing ISLAND_PACKAGE_NAME, so changing that one value moves all of them together.
 */
package com.transsion.island.sdk.constants;

public final class IslandConstant {

    public static final String ISLAND_PACKAGE_NAME = "com.transsion.dynamicbar";

    /**
     * Package and class are joined with '/', the flattened form of a component name.
     */
    public static final String CONFIG_ISLAND_COMPONENT_NAME =
            ISLAND_PACKAGE_NAME + "/com.transsion.dynamicbar.DynamicIslandService";

    public static final String ACTION_ISLAND = "com.transsion.island.action.ISLAND_SERVICE";

    public static final String ACTION_DYNAMIC_ISLAND_SERVICE =
            "com.transsion.island.action.DYNAMIC_ISLAND_SERVICE";

    /**
     * Heads-up Duration
     */
    public static final int ISLAND_STATE_EXPIRED_TIME = 2 * 60 * 1000;

    /**
     * Duration of resident state (8 hours)
     */
    public static final long ISLAND_STATE_TYPE_RESIDENT_EXPIRED_TIME = 8 * 60 * 60 * 1000L;

    /**
     * widge info
     */
    public static final String KEY_EXTRA_ISLAND_VIEW_PROXY = "extra_island_view_proxy";
    public static final String KEY_EXTRA_PACKAGE_NAME = "extra_ibinder_package_name";

    /**
     * intent service
     */
    public static final String ISLAND_ENABLE_CONFIG_JOB_INTENT_SERVICE =
            ISLAND_PACKAGE_NAME + ".service.IslandEnableConfigJobIntentService";
    public static final String ACTION_ISLAND_DATA_CHANGED =
            ISLAND_PACKAGE_NAME + ".ACTION_ISLAND_DATA_CHANGED";


    /**
     * Only two UI state values exist, 0 for nothing shown and 1 while showing.
     */
    public static final int ISLAND_UI_STATE_NONE = 0;
    public static final int ISLAND_UI_STATE_SHOWING = 1;


    /**
     * intent
     */
    public static final String INTENT_ISLAND_VIEW_SHOW = "intent_island_view_show";

    public static final String INTENT_ISLAND_STATE = "intent_island_state";

    public static final String INTENT_ISLAND_HIDE_STATUS_BAR = "intent_island_hide_status_bar";

    public static final String INTENT_ISLAND_SUB_VIEW_WIDTH = "intent_island_sub_view_width";

    public static final String INTENT_ISLAND_VIEW_RECT = "intent_island_view_rect";

    public static final String ACTION_ISLAND_VIEW_STATE_CHANGED =
            ISLAND_PACKAGE_NAME + ".ACTION_ISLAND_VIEW_STATE_CHANGED";
}
