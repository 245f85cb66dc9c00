/*
 * Base for dialog fragments whose subclasses build the dialog in createDialog, which is told
 * whether the host activity is in multi-window mode (false when no activity is attached).
 */
package app.gdpr;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

public abstract class GdprDialogFragment extends DialogFragment {
    /**
     * Dialog from the last onCreateDialog call; null before it runs.
     */
    protected Dialog dialog;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        if(activity != null) {
            dialog = createDialog(activity.isInMultiWindowMode());
        }else {
            dialog = createDialog(false);
        }
        return dialog;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // A fragment already added under the same tag is removed in the same transaction, and the
        // commit runs at once even after state is saved. A destroyed manager or an
        // IllegalStateException leaves the dialog unshown.
        try {
            Fragment prev = manager.findFragmentByTag(tag);
            FragmentTransaction ft = manager.beginTransaction();
            if (prev != null) {
                ft.remove(prev);
            }
            ft.add(this,tag);
            if(!manager.isDestroyed()) {
                ft.commitNowAllowingStateLoss();
            }
        }catch (IllegalStateException e) {
        }
    }

    protected abstract Dialog createDialog(boolean inMultiWindowMode);
}
