/*
 * Logs in with the stored session and opens the certificate row from the personal tab. It expects
 * a list with exactly one certificate, whose image view ends up holding a drawable.
 */
package com.zalvafen.ahgbjyv2.fragment.personal;

import static com.zalvafen.ahgbjyv2.fragment.PersonalFragmentTest.clickRow;
import static com.zalvafen.ahgbjyv2.fragment.PersonalFragmentTest.item;
import static com.zalvafen.ahgbjyv2.fragment.PersonalFragmentTest.openPersonal;

import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CertificateListFragmentTest extends AppTest {

    @Test
    public void listsMyCertificateImage() throws Exception {
        // storeSession runs before buildActivity, so the activity starts with the session already
        // in place.
        storeSession();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickRow(openPersonal(activity), "我的证书");
        await(() -> shown(activity, CertificateListFragment.class) != null);
        RecyclerView list = shown(activity, CertificateListFragment.class).getView().findViewById(R.id.recyclerView);
        // Waiting for a count of 1 before binding row 0 keeps item from asking the adapter for a
        // row that does not exist yet.
        await(() -> list.getAdapter().getItemCount() == 1);
        ImageView image = item(list, 0).findViewById(R.id.zsurl);
        awaitRunning(() -> image.getDrawable() != null);
    }
}
