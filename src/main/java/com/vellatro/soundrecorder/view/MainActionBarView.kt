/*
 * Runs the activity's action bar as a custom view that is swapped between a
 * title-and-settings-button layout and a selection layout with a select-all checkbox and a cancel
 * button. configureActionBar inflates the chosen layout, rebinds the view fields and wires their
 * clicks back to RecorderActivity, while the other methods update whichever views are currently
 * bound. Fields are null until configureActionBar runs, so the update methods do nothing before
 * it. onDestroy drops the activity, after which clicks and reconfiguration do nothing.
 */
package com.vellatro.soundrecorder.view

import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import event.CalType
import com.vellatro.soundrecorder.RecorderActivity
import com.transsion.soundrecorder.R
import com.transsion.soundrecorder.setting.SettingActivity
import com.transsion.soundrecorder.tracker.TrackEvents

/**
 *Des: settings menu display and click processing
 */

class MainActionBarView(private var activity: RecorderActivity?) {

    enum class ActionBarState {
        ACTIONBARSTATE_NONE,
        ACTIONBARSTATE_SELECT
    }

    private var titleView: TextView? = null
    private var settingMenu: ImageButton? = null
    private var itemSelectParent: LinearLayout? = null
    private var itemSelect: CheckBox? = null
    private var cancelSelect: ImageView? = null

    /**
     * Kept apart from updateSettingMenuUi's argument, and the button is enabled only when both are
     * true: false here and true there leaves it disabled.
     */
    private var isSettingMenuEnabled = true

    init {
        val actionBar = activity?.supportActionBar
        // The mask covers custom and title but only custom is set, so the default title is hidden
        // and the custom view shown.
        actionBar?.setDisplayOptions(
            ActionBar.DISPLAY_SHOW_CUSTOM,
            ActionBar.DISPLAY_SHOW_CUSTOM or ActionBar.DISPLAY_SHOW_TITLE
        )
        actionBar?.setDisplayHomeAsUpEnabled(false)
    }

    fun configureActionBar(actionBarState: ActionBarState) {
        when (actionBarState) {
            ActionBarState.ACTIONBARSTATE_NONE -> {
                val actionBar = activity?.supportActionBar
                actionBar?.setCustomView(R.layout.settings_menu_layout)
                titleView = actionBar?.customView?.findViewById(R.id.title)
                settingMenu = actionBar?.customView?.findViewById(R.id.setting_menu)
                settingMenu?.setOnClickListener {
                    activity?.let { activity ->
                        if (activity.isSettingMenuAvailable()) {
                            TrackEvents.trackSetting()
                            SettingActivity.start(activity)
                        }
                    }
                }
            }
            ActionBarState.ACTIONBARSTATE_SELECT -> {
                val actionBar = activity?.supportActionBar
                actionBar?.setCustomView(R.layout.actionbar_item_select)
                itemSelectParent = actionBar?.customView?.findViewById(R.id.item_select_parent)
                titleView = actionBar?.customView?.findViewById(R.id.item_select_text)
                itemSelect = actionBar?.customView?.findViewById(R.id.item_select)
                cancelSelect = actionBar?.customView?.findViewById(R.id.item_select_cancel)
                itemSelectParent?.setOnClickListener {
                    // performClick toggles the CheckBox and runs its listener below, which then
                    // sets the checked state from isAllSelected, so a tap anywhere on the row acts
                    // like a tap on the box.
                    itemSelect?.performClick()
                }
                itemSelect?.setOnClickListener {
                    activity?.let { activity ->
                        if (activity.isAllSelected()) {
                            selectSetChecked(false)
                            activity.setCalType(CalType.CALTYPE_UNSELECTALL)
                        } else {
                            selectSetChecked(true)
                            activity.setCalType(CalType.CALTYPE_SELECTALL)
                        }
                        activity.setCalType(CalType.CALTYPE_INVALIDATEVIEWS)
                        activity.refreshList()
                    }
                }
                cancelSelect?.setOnClickListener {
                    activity?.let { activity ->
                        activity.cancelSelection()
                    }
                }
            }
        }
    }

    fun selectSetChecked(select: Boolean) {
        itemSelect?.let { it.isChecked = select }
    }

    /**
     * The value is only stored, and the button changes at the next updateSettingMenuUi call.
     */
    fun setSettingMenuEnabled(isEnabled: Boolean) {
        isSettingMenuEnabled = isEnabled
    }

    fun updateSettingMenuUi(enabled: Boolean, alpha: Float) {
        settingMenu?.isEnabled = isSettingMenuEnabled && enabled
        settingMenu?.alpha = alpha
        titleView?.alpha = alpha
    }

    fun titleChooseSetText(title: String) {
        titleView?.text = title
    }

    fun onDestroy() {
        activity = null
    }
}
