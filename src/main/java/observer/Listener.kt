/*
 * RecorderObserver calls this callback on a change and passes it the selfChange flag.
 */
package observer

interface Listener {
    fun onSettingChanged(isExists: Boolean)
}
