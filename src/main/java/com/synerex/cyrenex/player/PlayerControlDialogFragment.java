/*
 * An empty dialog fragment that adds nothing to DialogFragment's behavior.
 */
package com.synerex.cyrenex.player;

import android.app.DialogFragment;

public class PlayerControlDialogFragment extends DialogFragment {
}
