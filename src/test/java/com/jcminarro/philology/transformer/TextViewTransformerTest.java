package com.jcminarro.philology.transformer;

import static org.junit.Assert.assertEquals;

import android.util.AttributeSet;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextViewTransformerTest {
    @Test
    public void rewordsTextAndHintFromTheirStringResources() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        // The stale text and hint must be replaced by values from the attributes.
        view.setText("stale");
        view.setHint("stale");
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "@android:string/ok")
                .addAttribute(android.R.attr.hint, "@android:string/cancel")
                .addAttribute(android.R.attr.contentDescription, "@android:string/copy")
                .build();

        TextViewTransformer.INSTANCE.reword(view, attrs);

        // These are the framework's strings in the test's default English locale.
        assertEquals("OK", view.getText().toString());
        assertEquals("Cancel", view.getHint().toString());
        assertEquals(null, view.getContentDescription());
    }
}
