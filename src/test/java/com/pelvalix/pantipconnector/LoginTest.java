/*
 * Exercises signing in and member verification through Robolectric against the StubForum rule: the
 * username form with its captcha, the Facebook and Google pages driven through their WebView
 * clients, switching accounts, and the SMS path that receives a code and activates it. Small
 * helpers fetch the latest AlertDialog, read its message view, press a button, fill and submit the
 * login form, and build SMS_RECEIVED intents whose PDUs are assembled byte by byte. Each step that
 * talks to the server is followed by StubForum.idle(), and results are read back from
 * MyApplication.settings, toasts, dialogs and the next started activity. Because dialog() returns
 * only the latest dialog, each check must come right after the step that shows it.
 */
package com.pelvalix.pantipconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule public StubForum forum = new StubForum();

    /**
     * Returns the most recently shown dialog cast to the framework AlertDialog; it throws
     * ClassCastException if the latest dialog is some other type.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Reads the text of the dialog's standard message view, so the check sees what the dialog
     * displays.
     */
    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Clicks a button of the latest dialog, chosen by a DialogInterface.BUTTON_ constant, then
     * idles so work started by the click has finished before the caller asserts.
     */
    static void press(int which) throws Exception {
        dialog().getButton(which).performClick();
        StubForum.idle();
    }

    /**
     * All three fields are set on every call, so an empty captcha clears one typed earlier; then
     * the button is tapped and the server's reply is awaited.
     */
    static void logIn(Login l, String name, String password, String captcha) throws Exception {
        ((EditText) l.findViewById(R.id.username)).setText(name);
        ((EditText) l.findViewById(R.id.password)).setText(password);
        ((EditText) l.findViewById(R.id.capcha_id)).setText(captcha);
        l.findViewById(R.id.btn_login).performClick();
        StubForum.idle();
    }

    @Test
    public void loginStoresTheMemberAndClosesTheScreen() throws Exception {
        // A correct login stores is_login, user_id, username and a profile image path ending in
        // the member's id, sets MainActivity.needsRefresh, and finishes the screen.
        Login l = Robolectric.buildActivity(Login.class).setup().get();
        logIn(l, "somchai", "somchai1234", "");
        assertTrue(l.isFinishing());
        assertTrue(MyApplication.settings.getBoolean("is_login", false));
        assertEquals("1001", MyApplication.settings.getString("user_id", ""));
        assertEquals("somchai", MyApplication.settings.getString("username", ""));
        assertTrue(MyApplication.settings.getString("profile_image", "").endsWith("/1001_l.png"));
        assertTrue(MainActivity.needsRefresh);

        // back on a login screen while logged in: it closes at once
        assertTrue(Robolectric.buildActivity(Login.class).setup().get().isFinishing());
    }

    @Test
    public void loginNeedsBothFieldsShowsTheServersErrorAndAsksForTheCaptchaAfterThreeMisses() throws Exception {
        Login l = Robolectric.buildActivity(Login.class).setup().get();
        // A blank password gives the missing-field toast.
        logIn(l, "somchai", "", "");
        assertEquals("คุณยังไม่ได้ใส่ username/password", ShadowToast.getTextOfLatestToast());

        // Wrong passwords show the server's message; the captcha image is still hidden after one
        // miss and visible after the third, with captchaId filled in.
        logIn(l, "somchai", "wrong", "");
        assertEquals("อีเมลหรือรหัสผ่านไม่ถูกต้อง", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, l.findViewById(R.id.capcha_image).getVisibility());
        logIn(l, "somchai", "wrong", "");
        logIn(l, "somchai", "wrong", "");
        assertEquals(View.VISIBLE, l.findViewById(R.id.capcha_image).getVisibility());
        assertFalse(l.captchaId.equals(""));

        // Once the captcha is required, a right password with an empty captcha is refused, and a
        // wrong code is refused without logging in and swaps captchaId for a new one.
        logIn(l, "somchai", "somchai1234", "");
        assertEquals("คุณยังไม่ได้ใส่ข้อความจากภาพ", ShadowToast.getTextOfLatestToast());
        String cid = l.captchaId;
        logIn(l, "somchai", "somchai1234", "0000");
        assertEquals("กรุณากรอกข้อความจากภาพให้ถูกต้อง", ShadowToast.getTextOfLatestToast());
        assertFalse(MyApplication.settings.getBoolean("is_login", false));
        assertFalse(l.captchaId.equals(cid));
    }

    @Test
    public void switchingAccountLogsOutAndOpensLogin() throws Exception {
        // The default of true in the is_login check means the flag must be stored as false, not
        // removed; user_id must be gone, Login must start from the calling activity, and the
        // cookie store must be empty.
        forum.login("somchai", "somchai1234", "1001");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        MyApplication.showSwitchAccountDialog(home, "สลับบัญชี?");
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(MyApplication.settings.getBoolean("is_login", true));
        assertFalse(MyApplication.settings.contains("user_id"));
        assertEquals(Login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(MyApplication.cookieManager.getCookieStore().getCookies().isEmpty());
    }

    /** The sign-in page's form as the WebView would post it: the URL the page then goes to. */
    static String signIn(String page, String email, String password) {
        // The fields are joined without URL encoding, so the email's @ goes out as typed; postData
        // returns the address the reply leads to.
        return MainActivity.postData(page, "email=" + email + "&pass=" + password);
    }

    @Test
    public void facebookPageLogsInALinkedMember() throws Exception {
        // The OAuth dialog URL is loaded first; the redirect from signing in must be claimed by
        // shouldOverrideUrlLoading returning true, after which member 1001 is stored and the page
        // finishes.
        FacebookPage f = Robolectric.buildActivity(FacebookPage.class).setup().get();
        assertTrue(shadowOf(f.webView).getLastLoadedUrl().startsWith("https://www.facebook.com/dialog/oauth?client_id=YOUR_FACEBOOK_APP_ID"));
        String redirect = signIn("https://www.facebook.com/dialog/oauth", "somchai@example.com", "somchai1234");
        assertTrue(shadowOf(f.webView).getWebViewClient().shouldOverrideUrlLoading(f.webView, redirect));
        StubForum.idle();
        assertTrue(f.isFinishing());
        assertEquals("1001", MyApplication.settings.getString("user_id", ""));
        assertTrue(MyApplication.settings.getBoolean("is_login", false));
    }

    @Test
    public void facebookPageExplainsAnUnlinkedEmailAndAWrongPassword() throws Exception {
        // An email with no linked member gives a dialog naming malee and leaves is_login false;
        // confirming it closes the page.
        FacebookPage f = Robolectric.buildActivity(FacebookPage.class).setup().get();
        String redirect = signIn("https://www.facebook.com/dialog/oauth", "malee@example.com", "malee1234");
        shadowOf(f.webView).getWebViewClient().shouldOverrideUrlLoading(f.webView, redirect);
        StubForum.idle();
        assertTrue(message(dialog()).contains("malee"));
        assertFalse(MyApplication.settings.getBoolean("is_login", false));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(f.isFinishing());

        // A wrong password shows the server's error still form-encoded, plus signs included, and
        // the dialog is read without idling first.
        FacebookPage g = Robolectric.buildActivity(FacebookPage.class).setup().get();
        redirect = signIn("https://www.facebook.com/dialog/oauth", "malee@example.com", "wrong");
        shadowOf(g.webView).getWebViewClient().shouldOverrideUrlLoading(g.webView, redirect);
        assertEquals("Wrong+email+or+password", message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(g.isFinishing());
    }

    @Test
    public void googlePageHandsThePageToTheBridgeAndLogsInALinkedMember() throws Exception {
        // Google sign-in is read from page HTML: when a page finishes loading, the client loads a
        // javascript: URL that hands the HTML to the HtmlViewer interface.
        GooglePage g = Robolectric.buildActivity(GooglePage.class).setup().get();
        WebView web = g.webView;
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("client_id=YOUR_CLIENT_ID"));
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:window.HtmlViewer.showHTML("));

        String page = signIn("https://accounts.google.com/o/oauth2/auth", "malee@example.com", "malee1234");
        // showHTML is called by reflection with the signed-in page, as the WebView would;
        // setAccessible allows the call even if the bridge class is not public. Member 1002 is
        // then stored and the page closes.
        Object bridge = shadowOf(web).getJavascriptInterface("HtmlViewer");
        Method showHtml = bridge.getClass().getMethod("showHTML", String.class);
        showHtml.setAccessible(true);
        showHtml.invoke(bridge, page);
        StubForum.idle();
        assertEquals("Login success", ShadowToast.getTextOfLatestToast());
        assertTrue(g.isFinishing());
        assertEquals("1002", MyApplication.settings.getString("user_id", ""));
    }

    /** An SMS-DELIVER PDU from sender with the text in UCS-2. */
    static byte[] pdu(String sender, String text) {
        // Sender must be decimal digits and the body under 256 bytes, because the length lands in
        // one byte. Size is four header bytes, the packed digits, ten fixed bytes and the body:
        // sender 4264555 has seven digits in four bytes, and "code: 1" is 14 bytes in UTF-16BE,
        // giving 32 bytes.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        byte[] head = {0, 4, (byte) sender.length(), (byte) 0x81};
        byte[] pdu = new byte[head.length + (sender.length() + 1) / 2 + 10 + body.length];
        System.arraycopy(head, 0, pdu, 0, head.length);
        int i = head.length;
        for (int d = 0; d < sender.length(); d += 2)
            pdu[i++] = (byte) ((sender.charAt(d) - '0') | (d + 1 < sender.length() ? sender.charAt(d + 1) - '0' : 0xF) << 4);
        pdu[i++] = 0;
        pdu[i++] = 8;
        // Seven bytes are skipped and stay zero; the byte after them holds the body length in
        // bytes, twice the character count.
        i += 7;
        pdu[i++] = (byte) body.length;
        System.arraycopy(body, 0, pdu, i, body.length);
        return pdu;
    }

    /**
     * Wraps one PDU in the pdus extra with format 3gpp, the way an incoming SMS reaches a
     * receiver.
     */
    static Intent sms(String sender, String text) {
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu(sender, text)}).putExtra("format", "3gpp");
    }

    @Test
    public void smsIsReadOnlyWhileArmedAndFromTheForumsNumber() throws Exception {
        // Neither a message while unarmed nor one from another number while armed may start an
        // activity; both are covered by checking that nothing was started.
        MyApplication.smsVerificationArmed = false;
        new IncomingSms().onReceive(RuntimeEnvironment.getApplication(), sms("4264555", "code: 1"));
        MyApplication.smsVerificationArmed = true;
        new IncomingSms().onReceive(RuntimeEnvironment.getApplication(), sms("5551234", "code: 1"));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // sms_received turns the message text into a dialog: text with no code gets the
        // not-understood message, and the already-activated text gets the number-already-used
        // message.
        Robolectric.buildActivity(sms_received.class, new Intent().putExtra("message", "Hello")).setup();
        assertEquals("ตรวจพบข้อความจากพันทิป แต่ App ไม่เข้าใจ code โปรดทำตามข้อความใน SMS", message(dialog()));
        Robolectric.buildActivity(sms_received.class, new Intent().putExtra("message", "Your telephone number have already been activated.")).setup();
        assertTrue(message(dialog()).startsWith("สมัครไม่ได้เนื่องจากหมายเลขโทรศัพท์เคยใช้สมัครไปแล้ว"));

        // With member 1001 signed in, a code message is answered with the already-verified
        // message.
        forum.login("somchai", "somchai1234", "1001");
        sms_received screen = Robolectric.buildActivity(sms_received.class,
                new Intent().putExtra("message", "Please use this code to activate your Pantip account: 123456")).setup().get();
        StubForum.idle();
        assertEquals("บัญชีนี้ยืนยันตัวตนแล้ว", message(dialog()));

        // Pointing forum.server at an unreachable local address makes the activation post fail,
        // giving the registration-error dialog; confirming it finishes the screen.
        System.setProperty("forum.server", "http://127.0.0.1:1"); // the activation post fails
        screen = Robolectric.buildActivity(sms_received.class,
                new Intent().putExtra("message", "Please use this code to activate your Pantip account: 123456")).setup().get();
        StubForum.idle();
        assertEquals("เกิดข้อผิดพลาด ไม่สามารถสมัครได้", message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRefusedCommentLeadsThroughTheSmsRegisterAndActivationToAnAcceptedOne() throws Exception {
        // Member 1003's comment is refused with a dialog that mentions SMS; the neutral button
        // leads to SMS registration, and confirming it requests permissions with request code
        // 1002.
        forum.login("wichai", "wichai1234", "1003");
        Display d = Robolectric.buildActivity(Display.class, new Intent().putExtra("topic_id", "40100001")).setup().get();
        StubForum.idle();
        DisplayTest.post(d, "ขอสูตรน้ำพริกเผาด้วยครับ");
        assertTrue(message(dialog()).contains("SMS"));
        press(DialogInterface.BUTTON_NEUTRAL);   // สมัคร SMS
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1002, shadowOf(d).getLastRequestedPermission().requestCode);

        // The reply grants three results against the names actually asked for, so the request is
        // expected to name three permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        String[] asked = shadowOf(d).getLastRequestedPermission().requestedPermissions;
        d.onRequestPermissionsResult(1002, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        StubForum.idle();
        // Confirming sends the text register to 4788454; firing its delivery intent with RESULT_OK
        // brings the sent toast.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("4788454", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("register", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDeliveryIntent().send(Activity.RESULT_OK);
        StubForum.idle();
        assertEquals("ส่ง SMS แล้ว, โปรดรอ SMS ตอบกลับ", ShadowToast.getTextOfLatestToast());

        // the forum's activation SMS: a wrong code is refused, the stand-in's code for member 1003 is taken
        List<String> answers = new ArrayList<>();
        // Each incoming SMS starts sms_received, built here from that started intent; the first
        // code is refused, the second completes registration, and the same comment then posts and
        // shows on the page.
        for (String code : new String[]{"111111", "842757"}) {
            new IncomingSms().onReceive(RuntimeEnvironment.getApplication(),
                    sms("4264555", "Please use this code to activate your Pantip account: " + code));
            Robolectric.buildActivity(sms_received.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
            StubForum.idle();
            answers.add(message(dialog()));
        }
        assertEquals(Arrays.asList("รหัสยืนยันไม่ถูกต้อง", "สมัครเรียบร้อยแล้ว"), answers);
        DisplayTest.post(d, "ขอสูตรน้ำพริกเผาด้วยครับ");
        assertTrue(DisplayTest.page(d).contains("ขอสูตรน้ำพริกเผาด้วยครับ"));
    }
}
