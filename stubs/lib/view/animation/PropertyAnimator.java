// Stands in for lib.view.animation.PropertyAnimator, a helper of no known library: hands on to the
// platform's View.animate().
package lib.view.animation;

import android.view.View;
import android.view.ViewPropertyAnimator;

public final class PropertyAnimator {

    public static ViewPropertyAnimator animate(View view) {
        return view.animate();
    }
}
