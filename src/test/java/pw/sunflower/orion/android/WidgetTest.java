/*
 * Tests two UI helpers: TextButtonView built as a layout inflater would build it, and
 * ViewInjector.inflate2, which inflates the layout named on a holder class and fills the holder's
 * annotated fields.
 */
package pw.sunflower.orion.android;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tortatix.sdk.core.cs.widget.TextButtonView;
import com.tortatix.sdk.core.util.inject.ViewBinding;
import com.tortatix.sdk.core.util.inject.ViewInjector;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WidgetTest extends OrionTest {

    @ViewBinding(resourceName = "comm_buttontextview", resourceType = "layout")
    static class Holder {
        @ViewBinding(resourceName = "text_textview", resourceType = "id")
        TextView text;
        @ViewBinding(resourceName = "no_such_view", resourceType = "id")
        View missing;
    }

    @Test
    public void textButtonViewInflatesItsText() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // as LayoutInflater builds a view of a layout: the (Context, AttributeSet) constructor, then onFinishInflate
        TextButtonView button = new TextButtonView(context, Robolectric.buildAttributeSet().build());
        // onFinishInflate is protected, so it is reached by reflection, and invoke still
        // dispatches to TextButtonView's override.
        Method finishInflate = View.class.getDeclaredMethod("onFinishInflate");
        finishInflate.setAccessible(true);
        finishInflate.invoke(button);
        button.setText("联系客服");
        assertEquals("联系客服", button.getText().toString());
        // The text set on the button lands in its first child, a TextView.
        assertEquals("联系客服", ((TextView) button.getChildAt(0)).getText().toString());
    }

    @Test
    public void inflate2BindsTheNamedLayoutAndNullsUnknownIds() {
        Context context = RuntimeEnvironment.getApplication();
        Holder holder = new Holder();
        // Set beforehand so that the null checked below shows that inflate2 overwrote the field
        // for the unknown id.
        holder.missing = new View(context);
        View view = ViewInjector.inflate2(holder, context, new FrameLayout(context));
        assertSame(view, holder.text);
        assertNull(holder.missing);
        // The FrameLayout is only passed in; the inflated view is not attached to it.
        assertNull(view.getParent());
    }
}
