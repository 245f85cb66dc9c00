package animation

/** How a popup enters and leaves the screen. */
enum class PopupAnimation {
    /**
     * Each value needs its own branch in PopupAnimator.hiddenY.
     */
    TRANSLATE_FROM_BOTTOM
}
