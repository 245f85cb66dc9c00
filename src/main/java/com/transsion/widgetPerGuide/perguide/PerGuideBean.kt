/*
 * Holds one permission-guide step: its id, text and icon, plus flags for skipping the step and for
 * its checked state.
 */
package com.transsion.widgetPerGuide.perguide

data class PerGuideBean(
    /**
     * 权限id
     */
    var perId: String = "",
    /**
     * 权限名称
     */
    var perName: String = "",
    /**
     * 权限介绍
     */
    var perIntro: String = "",
    /**
     * 权限图标ResID
     */
    var iconResID: Int = 0,
    /**
     * 这一步是否不需要出现
     */
    var isExempt:Boolean = false,
    /**
     * 每一步是否勾选
     */
    var isChecked:Boolean = true,
)
