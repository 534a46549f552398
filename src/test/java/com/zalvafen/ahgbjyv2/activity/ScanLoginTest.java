/*
 * Covers logging a PC in by QR code. ScanLoginActivity parses the scanned JSON, reports the scan
 * to PlatformServer and opens ConfirmLoginActivity, whose buttons confirm or cancel.
 * PlatformServer issues codes and reports each code's state, which moves from scanned:uid to
 * ok:uid or cancel. confirmAfterScanning is the shared path, and it feeds the scanner's result
 * callback directly instead of using the camera.
 */
package com.zalvafen.ahgbjyv2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.NMainPage;
import com.zalvafen.ahgbjyv2.network.AppClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import standin.PlatformServer;

/** Scanning a PC's QR code (ScanLoginActivity) and confirming or cancelling its login (ConfirmLoginActivity). */
@RunWith(RobolectricTestRunner.class)
public class ScanLoginTest extends AppTest {

    @Test
    public void scanFromHomeThenConfirmLogsThePcIn() throws Exception {
        storeSession();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The scan entry is looked up by R.mipmap.scancode; the wait covers both the home fragment
        // and that view being attached.
        await(() -> shown(main, NMainPage.class) != null && main.findViewById(R.mipmap.scancode) != null);
        main.findViewById(R.mipmap.scancode).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ScanLoginActivity.class.getName(), intent.getComponent().getClassName());

        String code = PlatformServer.issuePcLoginCode();
        final ConfirmLoginActivity confirm = confirmAfterScanning(intent, code);
        // Scanning alone already moves the code to scanned with the logged-in user's id, before
        // any button is pressed.
        assertEquals("scanned:u1001", PlatformServer.pcLoginState(code));
        confirm.findViewById(R.id.loginbtn).performClick();
        await(() -> confirm.isFinishing());
        assertTrue(ShadowToast.showedToast("登录成功"));
        assertEquals("ok:u1001", PlatformServer.pcLoginState(code));
    }

    @Test
    public void cancelWrongCodesAndUsedCodes() throws Exception {
        // Sets the user id directly instead of storing a session; the state strings carry this id.
        AppClient.UID = "u1001";
        String code = PlatformServer.issuePcLoginCode();
        final ConfirmLoginActivity confirm = confirmAfterScanning(new Intent(RuntimeEnvironment.getApplication(), ScanLoginActivity.class), code);
        confirm.findViewById(R.id.canclebtn).performClick();
        await(() -> confirm.isFinishing());
        assertTrue(ShadowToast.showedToast("取消登录"));
        assertEquals("cancel", PlatformServer.pcLoginState(code));

        // Reopening the confirm page for a cancelled code gets a refusal toast; the page stays
        // open and the state stays cancel.
        final ConfirmLoginActivity stale = Robolectric.buildActivity(ConfirmLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConfirmLoginActivity.class).putExtra("code", code)).setup().get();
        stale.findViewById(R.id.loginbtn).performClick();
        await(() -> ShadowToast.showedToast("二维码已失效,请重新扫描"));
        assertFalse(stale.isFinishing());
        assertEquals("cancel", PlatformServer.pcLoginState(code));

        final ScanLoginActivity scan = Robolectric.buildActivity(ScanLoginActivity.class).setup().get();
        QRCodeView scanner = scan.findViewById(R.id.zxingview);
        // Input that is not the login JSON is refused with a toast: first a plain URL, then a JSON
        // object that is cut off.
        scanner.onScanResult("https://www.portal.example/");
        assertTrue(ShadowToast.showedToast("请扫描正确的登录二维码"));
        // Clears the recorded toasts so the next assertion can pass only on a new toast.
        ShadowToast.reset();
        scanner.onScanResult("{\"type\":\"1\",\"code\":");
        assertTrue(ShadowToast.showedToast("请扫描正确的登录二维码"));
        // A well-formed but already cancelled code makes the scan fail and close the page, and the
        // state is left as it was.
        scanner.onScanResult("{\"type\":\"1\",\"code\":\"" + code + "\"}");
        await(() -> scan.isFinishing());
        assertTrue(ShadowToast.showedToast("扫描失败，请稍后重试!"));
        assertEquals("cancel", PlatformServer.pcLoginState(code));
    }

    /** Scans the PC's QR code {"type":"1","code":...} and opens the confirmation page the scanner starts. */
    private static ConfirmLoginActivity confirmAfterScanning(Intent scanIntent, String code) throws Exception {
        // Built from whichever Intent the caller passes: the one MainActivity started, or a plain
        // one.
        final ScanLoginActivity scan = Robolectric.buildActivity(ScanLoginActivity.class, scanIntent).setup().get();
        ((QRCodeView) scan.findViewById(R.id.zxingview)).onScanResult("{\"type\":\"1\",\"code\":\"" + code + "\"}");
        // The page finishes once the scan is accepted, and the Intent it started must name
        // ConfirmLoginActivity and carry the same code.
        await(() -> scan.isFinishing());
        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals(ConfirmLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(code, next.getStringExtra("code"));
        return Robolectric.buildActivity(ConfirmLoginActivity.class, next).setup().get();
    }
}
