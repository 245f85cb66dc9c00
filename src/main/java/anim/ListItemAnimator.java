package anim;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * Item animator of the record lists; the flag turns the cross-fade of changed rows on or off.
 */
public class ListItemAnimator extends DefaultItemAnimator {
    /**
     * With false, a changed row is rebound in place and its old and new views are not cross-faded.
     */
    public ListItemAnimator(boolean changeAnimations) {
        setSupportsChangeAnimations(changeAnimations);
    }
}
