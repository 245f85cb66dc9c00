package common

/**
 * Recording state shown by the cover-screen view; INVALID_STATE until the first state arrives.
 */
enum class RecordState {
    /**
     * The only constant; a view holding it has received no state yet.
     */
    INVALID_STATE
}
