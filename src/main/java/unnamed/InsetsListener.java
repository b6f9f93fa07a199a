/*
 * Declares a callback that takes a view and an InsetsState and returns an InsetsState.
 */
package unnamed;

import android.view.View;

public interface InsetsListener {

    InsetsState applyInsets(View view, InsetsState state);

}
