/*
 * Grid layout manager that turns off predictive item animations and, when the span count changes,
 * resizes the inherited mSet view array to the new count, keeping its leading entries.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CustomGridLayoutManager extends GridLayoutManager {

    public CustomGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public CustomGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Skipped while mSet is null or already that length; for example, going from 4 to 2 spans
        // keeps entries 0 and 1, and going from 2 to 4 leaves slots 2 and 3 null.
        if(mSet!=null && mSet.length!=spanCount){
            View [] new_sets = new View[spanCount];
            System.arraycopy(mSet, 0, new_sets, 0, Math.min(mSet.length,spanCount)  );
            mSet = new_sets;
        }
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }

}
