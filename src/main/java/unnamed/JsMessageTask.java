/*
 * Runnable that shows a localized error text through a JSInterface. The type code chooses the
 * string resource, and the stored message is inserted into it with MessageFormat.
 */
package unnamed;

import de.fendador.knowledgebasebuilder.android.JSInterface;
import de.fendador.knowledgebasebuilder.android.R;

import java.text.MessageFormat;

public final class JsMessageTask implements Runnable {
    public final byte type;
    public final String message;
    public final JSInterface jsInterface;

    public JsMessageTask(JSInterface jsInterface, String message, byte type) {
        this.type = type;
        this.message = message;
        this.jsInterface = jsInterface;
    }

    @Override
    public final void run() {
        switch (this.type) {
            // Only type 0 uses the app-not-found text; every other value uses the
            // activity-not-found text. The message fills {0}, so a pattern "{0} missing" with
            // message "x" gives "x missing".
            case 0: {
                jsInterface.showMessage(new MessageFormat(jsInterface.activity.getString(R.string.JSInterface_appNotFound)).format(new Object[]{this.message}));
                return;
            }
            default: {
                jsInterface.showMessage(new MessageFormat(jsInterface.activity.getString(R.string.JSInterface_activityNotFound)).format(new Object[]{this.message}));
                return;
            }
        }
    }
}
