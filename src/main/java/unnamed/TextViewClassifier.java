/*
 * Pairs a TextView with a TextClassifier. resolveClassifier looks up the classification service
 * from the view's context and falls back to TextClassifier.NO_OP when the service is absent.
 */
package unnamed;

import android.view.textclassifier.TextClassificationManager;
import android.view.textclassifier.TextClassifier;
import android.widget.TextView;

public final class TextViewClassifier {
    public TextView textView;
    public TextClassifier textClassifier;

    public static final class ClassifierProvider {
        public static TextClassifier resolveClassifier(TextView textView) {
            TextClassificationManager manager = textView.getContext()
                    .getSystemService(TextClassificationManager.class);
            return manager != null ? manager.getTextClassifier() : TextClassifier.NO_OP;
        }
    }
}
