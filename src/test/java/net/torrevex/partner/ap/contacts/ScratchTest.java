package net.torrevex.partner.ap.contacts;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import net.torrevex.partner.ap.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void t() {
        android.content.Context c = new android.view.ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater.from(c).inflate(R.layout.contact_fragment_list_new, new FrameLayout(c), false);
    }
}
