/*
 * Plays the example game under Robolectric against the FNStubServer started before each test. The
 * tests cover privacy agreement and refusal, the account reply, login gates, the identity form and
 * confirm pages, play-time limits, provider events and server reports. The SDK keeps its state in
 * statics, so launch resets every flag before it replays onApplicationCreate and builds the Game
 * activity. Replies arrive on real threads, so await polls the main looper, while exitStatus traps
 * System.exit with a temporary SecurityManager.
 */
package com.fensatec.example;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.provider.Settings;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import com.fensatec.*;
import com.fensatec.conf.GameConf;
import com.fensatec.libbase.*;
import com.fensatec.libprivacy.FNPrivacyWebActivity;
import com.fensatec.missions.FNMissions;
import com.fensatec.pay.FNOrderResult;
import com.fensatec.stubs.FNStubServer;
import com.fensatec.util.FNUtils;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.security.Permission;
import java.time.*;
import java.util.*;
import java.util.function.BooleanSupplier;

/** Plays each flow from the example game's start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameTest {
    /**
     * LINK is HOME plus a #detail fragment and plays the part of a link inside the policy page.
     */
    private static final String HOME = "file:///android_asset/fn_privacy.html", LINK = HOME + "#detail";
    private static final String ADULT = "110105199001011232", MINOR = "110105201506010024";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * It is static so that the Game activity, which Robolectric builds, writes to the same list
     * the test reads; launch empties it.
     */
    private static final List<String> heard = new ArrayList<>();
    /**
     * Its received list holds each request as the path, a space and the JSON body, which is the
     * form screenEventsReachTheServer matches.
     */
    private FNStubServer server;

    /** The example game: it is both of the SDK's handlers and notes what they hear. */
    public static class Game extends Activity implements FNCallBackHandler {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Both handlers are set before onMainActivityCreate because that call may already
            // start login and report through them.
            FNSdk.privacyCallBackHandler = FNSdk.loginCallBackHandler = this;
            FNSdk.onMainActivityCreate(this);
        }

        public void onSuccess(String result) {
            heard.add("success " + result);
        }

        public void onFail(String msg) {
            heard.add("fail " + msg);
        }
    }

    @Before
    public void start() throws Exception {
        // A fixed ANDROID_ID makes the device_id that FNUtils.post adds the known value
        // "device-1".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        server = FNStubServer.start(8090, 5);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** A new start of the app's process, then the game's main activity */
    private void launch(boolean cachedAgree, boolean awaitAccount) throws Exception {
        // The privacy page keeps a static instance, and clearing it by reflection makes each
        // launch behave like a fresh process.
        var page = FNPrivacyWebActivity.class.getDeclaredField("instance");
        page.setAccessible(true);
        page.set(null, null);
        // Every static the flow reads goes back to the defaults GameConf starts with, because an
        // earlier test's account reply, real-name result or ban would otherwise carry over.
        FNContext.isReadPrivacy = FNContext.sdkCheckPrivacy = FNSdk.loginWaiting = false;
        FNMissions.isAccountRequestFinished = AntiAddiction.isBanShow = GameConf.isRealNamed = false;
        GameConf.needRealName = GameConf.canLogin = true;
        GameConf.fcmStich = 1;
        GameConf.leftTime = -1;
        heard.clear();
        // Drops screens started by earlier steps, so nextScreen sees only what this launch opens.
        shadowOf(app).clearNextStartedActivities();
        // onApplicationCreate reads this "true" as a cached agreement.
        if (cachedAgree) FNUtils.saveFileToLocal(FNUtils.LOCAL_CACHE_FILE_NAME, "true", app);
        FNSdk.onApplicationCreate(app);
        Robolectric.buildActivity(Game.class).setup();
        // Skipping the wait leaves the account reply in flight, which the tests that hold the
        // server rely on.
        if (awaitAccount) await(() -> FNMissions.isAccountRequestFinished);
    }

    /** The screen that login shows, once the game has started and agreed */
    private <T extends Activity> T login() throws Exception {
        // Cached agreement plus a finished account request lets fireLogin pass the account check,
        // so the returned screen is the first gate it meets, or null when every gate passes.
        launch(true, true);
        return nextScreen();
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Gives up after 250 rounds of 20 ms, about five seconds, and runs the main-looper tasks
        // each round so posted callbacks can fire.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void idleFor(long millis) {
        // Advances the paused looper's clock so delayed posts fire, such as the play-time timer
        // and the delayed exit from the tips page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The next screen that the SDK started, or null */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T nextScreen() throws Exception {
        // Each call consumes one started intent, so a second call reads the next one. The screen
        // is built with that intent so its extras reach it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null
                : Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void click(Activity screen, String text) {
        var views = new ArrayList<View>();
        // Views are found by visible text, so the test fails if no view shows that label or the
        // first match handles no click.
        screen.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(text, views.get(0).performClick());
    }

    /** What the action hands to System.exit, or null */
    private static Integer exitStatus(Runnable action) {
        Integer[] status = {null};
        // Every permission is allowed except exit, which records the status and throws, so the
        // test process keeps running.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException();
            }
        });
        try {
            action.run();
        } catch (RuntimeException e) {
            // An exception without a recorded exit is a real failure and is rethrown.
            if (status[0] == null) throw e;
        } finally {
            System.setSecurityManager(null);
        }
        return status[0];
    }

    private static List<String> providerLog() {
        // Returns the messages logged under the PrivacyProvider tag, in the order they were
        // logged.
        return ShadowLog.getLogsForTag("PrivacyProvider").stream().map(item -> item.msg).toList();
    }

    private FcmConfirmActivity confirm(String name, String id) throws Exception {
        // Resetting ShadowToast before the click means a toast left from an earlier step cannot
        // end the wait below.
        AntiAddiction.showConfirmDialog(name, id);
        FcmConfirmActivity page = nextScreen();
        ShadowToast.reset();
        click(page, "确认");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        return page;
    }

    @Test
    public void startReachesTheManifestsProviders() throws Exception {
        launch(false, false);
        // Expects the application-create event first, then an entry that names the Game class from
        // the main-activity event.
        assertEquals(List.of("onLifecycleApplicationCreate:null",
                "example.ExampleGameTest$Game"), providerLog().subList(0, 2));
    }

    @Test
    public void agreeOnFirstLaunch() throws Exception {
        launch(false, true);
        FNPrivacyWebActivity page = nextScreen();
        assertEquals(HOME, shadowOf((WebView) page.findViewById(R.id.privacy_content)).getLastLoadedUrl());
        assertNotNull(((ImageView) page.findViewById(R.id.bg)).getDrawable());
        // Agreeing is expected to report "agree", cache "true" and close the page. Login then
        // stops at tips because needRealName is true, and the read_privacy mission is posted in
        // the background.
        page.findViewById(R.id.p_btn_yes_bg).performClick();
        assertEquals(List.of("success agree"), heard);
        assertEquals("true", FNUtils.readFileFromLocal(FNUtils.LOCAL_CACHE_FILE_NAME, app));
        assertTrue(page.isFinishing());
        assertTrue(nextScreen() instanceof FcmTipsActivity);
        await(() -> server.received.stream().anyMatch(r -> r.contains("\"mission\":\"read_privacy\"")));
    }

    @Test
    public void refuseExits() throws Exception {
        launch(false, false);
        FNPrivacyWebActivity page = nextScreen();
        // Refusing reports "refuse" to the game before the process exits with status 0.
        assertEquals((Integer) 0, exitStatus(() -> click(page, "不同意")));
        assertEquals(List.of("fail refuse"), heard);
    }

    @Test
    public void alreadyAgreedLogsInWhenTheAccountReplies() throws Exception {
        synchronized (server) { // holds the account reply back
            launch(true, false);
            // With agreement cached, "agree" is reported at once, but fireLogin only sets
            // loginWaiting, so no screen opens yet.
            assertEquals(List.of("success agree"), heard);
            assertNull(nextScreen());
        }
        await(() -> FNMissions.isAccountRequestFinished);
        // The account reply's repeat of fireLogin is what opens the tips page.
        assertTrue(nextScreen() instanceof FcmTipsActivity);
    }

    @Test
    public void policyLinksStayInThePage() throws Exception {
        launch(false, false);
        FNPrivacyWebActivity page = nextScreen();
        WebView web = page.findViewById(R.id.privacy_content);
        View back = page.findViewById(R.id.back_icon);
        var client = shadowOf(web).getWebViewClient();
        // A link inside the policy page stays in the WebView: the client takes the URL and loads
        // it there, and the back icon appears only away from HOME.
        assertTrue(client.shouldOverrideUrlLoading(web, LINK));
        assertEquals(LINK, web.getUrl());
        client.onPageStarted(web, LINK, null);
        assertEquals(View.VISIBLE, back.getVisibility());
        shadowOf(web).pushEntryToHistory(HOME); // the pages the WebView has shown
        shadowOf(web).pushEntryToHistory(LINK);
        page.onBackPressed();
        assertEquals(HOME, web.getUrl());
        client.onPageStarted(web, HOME, null);
        assertEquals(View.INVISIBLE, back.getVisibility());
        // Back on the first page neither goes back again nor closes the page.
        page.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
    }

    @Test
    public void accountReplyClosesThePageForADeviceThatAgreed() throws Exception {
        launch(false, true);
        ((Activity) nextScreen()).findViewById(R.id.btn_yes_txt).performClick();
        await(() -> server.received.stream().anyMatch(r -> r.startsWith("/mission")));
        app.deleteFile(FNUtils.LOCAL_CACHE_FILE_NAME); // the app's data is cleared; the server remembers
        FNPrivacyWebActivity page;
        // The cache is gone, so the privacy page opens even though this device agreed before; the
        // test then expects the held reply alone to close it and move on to tips.
        synchronized (server) {
            launch(false, false);
            page = nextScreen();
            assertNull(nextScreen());
        }
        await(() -> FNMissions.isAccountRequestFinished);
        // Finishing here shows that the account reply closed the page without a click.
        assertTrue(page.isFinishing());
        assertTrue(nextScreen() instanceof FcmTipsActivity);
        assertEquals(36, FNMissions.openId.length());
        assertTrue(providerLog().contains("onAccountRequestFinished"));
    }

    @Test
    public void gameEventsReachTheProviders() throws Exception {
        launch(false, false);
        var order = new FNOrderResult("o1", "gem", 600);
        var game = FNLifecycleBroadcast.getInstance();
        // Clearing the log leaves one line for each of the 13 events below, and the last line,
        // from onPayCanceled, must carry the order id.
        ShadowLog.clear();
        game.onLifecycleActivityResume();
        game.onLifecycleActivityPause();
        game.onRegistration();
        game.onPlayerRegister("phone", "p1");
        game.onPlayerLogin("phone", "id1", 1, 2, 3, false);
        game.onCreateRole("r1", 2, "nick");
        game.onPlayerLevelUp(5);
        game.onBindAccount("wx", true);
        game.onGuideFinish();
        game.onOrder(order);
        game.onSettle(order);
        game.onPayFail(order);
        game.onPayCanceled(order);
        assertEquals(13, providerLog().size());
        assertTrue(providerLog().get(12).contains("o1"));
    }

    @Test
    public void loginGoesOnOnceRealNamed() throws Exception {
        // The first launch stops at tips, and confirming a real name lets the next launch pass.
        assertTrue(login() instanceof FcmTipsActivity);
        confirm("张三", MINOR);
        // The second launch clears every gate, so no screen opens and the handler hears "agree"
        // and then the openid.
        assertNull(login());
        assertEquals(List.of("success agree", "success " + FNMissions.openId), heard);
        idleFor(5000); // the play-time timer started
        ((Activity) nextScreen()).finish();
        // With canLogin false, fireLogin is expected to open the ban screen again after the
        // earlier one was finished.
        GameConf.canLogin = false;
        FNSdk.fireLogin();
        assertTrue(nextScreen() instanceof FcmBanActivity);
    }

    @Test
    public void tipsLeadToTheFormOrQuitASecondLater() throws Exception {
        FcmTipsActivity tips = login();
        click(tips, "去认证");
        FcmActivity form = nextScreen();
        assertEquals("", text(form, R.id.fcm_name) + text(form, R.id.fcm_id));
        // Quitting from tips exits only after 1000 ms of looper time: nothing happens at the click
        // or at 999 ms, and status 0 comes at the next millisecond.
        assertNull(exitStatus(() -> click(tips, "退出游戏")));
        assertNull(exitStatus(() -> idleFor(999)));
        assertEquals((Integer) 0, exitStatus(() -> idleFor(1)));
    }

    @Test
    public void formChecksNameAndId() throws Exception {
        login();
        AntiAddiction.showFcmDailog("", "");
        FcmActivity form = nextScreen();
        click(form, "关闭");
        assertFalse(form.isFinishing()); // fcmStich 1 and real name needed
        // The entries are triples of name, id and expected toast, where null marks the one entry
        // that must be accepted and close the form. The cases are a one-character name, a short
        // id, a wrong final check character, and then a padded name with a lower-case x. The
        // confirm page shows that last pair trimmed and upper-cased.
        String[] entries = {"张", ADULT, "请输入正确的姓名", "张三", "1101051990", "请输入正确的身份证号码",
                "张三", "110105199001011233", "请输入正确的身份证号码", " 张三 ", "11010519800101106x", null};
        for (int i = 0; i < entries.length; i += 3) {
            ((TextView) form.findViewById(R.id.fcm_name)).setText(entries[i]);
            ((TextView) form.findViewById(R.id.fcm_id)).setText(entries[i + 1]);
            click(form, "提交");
            assertEquals(entries[i + 2] == null, form.isFinishing());
            if (entries[i + 2] != null) assertEquals(entries[i + 2], ShadowToast.getTextOfLatestToast());
        }
        FcmConfirmActivity page = nextScreen();
        assertEquals("张三11010519800101106X成年人",
                text(page, R.id.fcm_con_name) + text(page, R.id.fcm_con_id) + text(page, R.id.fcm_con_type));
        // With fcmStich 0, closing the form is allowed.
        GameConf.fcmStich = 0;
        AntiAddiction.showFcmDailog("", "");
        form = nextScreen();
        click(form, "关闭");
        assertTrue(form.isFinishing());
    }

    @Test
    public void confirmPageVerifiesWithTheServer() throws Exception {
        login();
        AntiAddiction.showConfirmDialog("李四", MINOR);
        FcmConfirmActivity other = nextScreen();
        // The confirm page labels MINOR as a minor, and choosing to re-enter returns to a form
        // filled with the same two values.
        assertEquals("未成年人", text(other, R.id.fcm_con_type));
        click(other, "重新填写");
        FcmActivity form = nextScreen();
        assertEquals("李四" + MINOR, text(form, R.id.fcm_name) + text(form, R.id.fcm_id));
        // The full id number must never reach the log.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(MINOR)));
        heard.clear();
        // An accepted pair closes the page, shows the success toast and hands only the openid to
        // the handler, with no further screen.
        assertTrue(confirm("张三", MINOR).isFinishing());
        assertEquals("实名认证成功", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("success " + FNMissions.openId), heard);
        assertNull(nextScreen());
        // A name that does not match the id keeps the page open and shows the mismatch toast.
        assertFalse(confirm("李四", MINOR).isFinishing());
        assertEquals("姓名与身份证号码不匹配", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void banPageShowsOnceAndExits() throws Exception {
        login();
        AntiAddiction.showFcmBanDialog();
        // The second call is ignored because isBanShow is already true, so only one ban screen is
        // queued.
        AntiAddiction.showFcmBanDialog();
        FcmBanActivity ban = nextScreen();
        assertNull(nextScreen());
        assertEquals((Integer) 0, exitStatus(() -> click(ban, "退出游戏")));
    }

    @Test
    public void minorsPlayTimeRunsOut() throws Exception {
        login();
        confirm("张三", MINOR);
        // After confirmation the timer fires at exactly 5000 ms: no screen at 4999 ms, the ban
        // screen at 5000 ms.
        idleFor(4999);
        assertNull(nextScreen());
        idleFor(1);
        assertTrue(nextScreen() instanceof FcmBanActivity);
    }

    @Test
    public void screenEventsReachTheServer() throws Exception {
        login();
        // Showing the tips page posts a show event. The expected body lists the report fields
        // first and then the appid and device_id that FNUtils.post appends.
        await(() -> server.received.contains("/report {\"page\":\"fcm_tips\",\"action\":\"show\",\"value\":0,"
                + "\"appid\":\"fn_demo_app\",\"device_id\":\"device-1\"}"));
    }

    @Test
    public void idCardChecksAndAge() {
        // A 15-digit number has no check character, so only its date, 1990-01-01, is checked.
        assertTrue(IdCardUtil.isValidCard("110105900101123"));
        // 30 February, born after today, month 13
        for (String id : new String[]{"110105199002301231", "11010520300101001X", "110105901301123"}) {
            assertFalse(id, IdCardUtil.isValidCard(id));
        }
        // The expected age counts whole years since 1990-01-01, the same Period rule getAgeByCard
        // uses.
        int age = LocalDate.of(1990, 1, 1).until(LocalDate.now()).getYears();
        assertEquals(age, IdCardUtil.getAgeByCard("110105900101123"));
    }

    @Test
    public void fcmConfigKeepsWhatTheReplyLeavesOut() throws Exception {
        // The second reply changes only can_login and left_time, so the fcm_switch, need_real_name
        // and is_real_named values from the first reply survive.
        GameConf.initFcmCnf(new JSONObject("{fcm_switch:0,need_real_name:false,is_real_named:true,can_login:true}"));
        GameConf.initFcmCnf(new JSONObject("{can_login:false,left_time:30}"));
        assertEquals(List.of(0, false, true, false, 30), List.of(GameConf.fcmStich,
                GameConf.needRealName, GameConf.isRealNamed, GameConf.canLogin, GameConf.leftTime));
    }

    @Test
    public void serverDownLeavesLoginWaitingAndTheConfirmPageOpen() throws Exception {
        // With the server stopped, every post returns a connection error as ret -1. The account
        // request never finishes, so login stays waiting, and the confirm page stays open with the
        // exception text as its toast.
        server.stop();
        launch(true, false);
        assertFalse(confirm("张三", ADULT).isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("java.net.ConnectException"));
        assertTrue(FNSdk.loginWaiting && !FNMissions.isAccountRequestFinished);
    }
}
