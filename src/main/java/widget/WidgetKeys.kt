package widget

// Packs width and height into one key: width above the low four bits, height in them.
internal object WidgetKeys {
  internal val key01 = makeKey(0, 1)
  internal val key11 = makeKey(1, 1)
  internal val key02 = makeKey(0, 2)
  internal val key12 = makeKey(1, 2)
  internal val key10 = makeKey(1, 0)

  fun makeKey(width: Int, height: Int): Int {
    // Height must stay within 0..15 or it spills into the width bits. Example: makeKey(1, 2) = 16
    // or 2 = 18.
    return (width shl 4) or height
  }
}
