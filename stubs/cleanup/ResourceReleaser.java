// Replaces the OS UI library's releaser that its bottom-sheet activity calls when destroyed. The sheet
// of this build (LauBottomSheetContainer/Panel) keeps no shared resources, so there is nothing to free.
package cleanup;

public final class ResourceReleaser {
    private ResourceReleaser() {
    }

    public static void release() {
    }
}
