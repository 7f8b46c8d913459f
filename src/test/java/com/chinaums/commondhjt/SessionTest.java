/*
 * Covers the session lifecycle in DHJTManager. init reports through outTime or inTime whether a
 * stored login can be reused; logging stores one and logOut ends it. A stored login from an
 * earlier day is wiped, and its trade records go once the started DHJTService runs. Callbacks land
 * in the shared Answers list, and some tests remove the first entry so that later indexes start
 * again at zero. The last test sends problem reports and reads back the kept history with each
 * report's send status.
 */
package com.chinaums.commondhjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.chinaums.commondhjt.DataBase.PerferctDao;
import com.chinaums.commondhjt.DataBase.ProblemHistroyDao;
import com.chinaums.commondhjt.bean.ProblemHistroy;
import com.chinaums.commondhjt.bean.ProblemType;
import com.chinaums.commondhjt.model.ServerParams;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.commondhjt.service.DHJTService;
import com.chinaums.commondhjt.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/** Start and auto-login check, log in and out, problem reports. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final DHJTManager dm = DHJTManager.getInstance();
    private final Answers answers = new Answers();

    @Test
    public void initRestoresTheSessionOfTheSameDayAndAccount() throws Exception {
        // setUp gives the application before any login, so init has no session to restore and
        // answers outTime.
        Application app = HostApp.setUp();
        dm.init(app, answers);
        assertEquals("outTime", answers.remove(0));

        HostApp.login();
        ContentValues logged = dm.getLoggedData();
        assertEquals("顺达速递朝阳门店", logged.getAsString("shopname"));
        assertEquals("北京朝阳网点", logged.getAsString("sitename"));
        assertEquals("13810010001", logged.getAsString("mobile"));

        // The in-memory ids are cleared to show that the next init fills them back in from the
        // stored session of the same account.
        ServerParams.getInstance()._employeeID = null;
        ServerParams.getInstance()._shopID_for_mpos = null;
        // The header map given here is sent with later requests, as the query below checks. The
        // account must match the stored login to get inTime.
        dm.init(app, "zhangwei01", Collections.singletonMap("X-Courier", "c-7"), answers);
        assertEquals("inTime", answers.remove(0));
        assertEquals("E310100001", ServerParams.getInstance()._employeeID);
        assertEquals("898110070110001", ServerParams.getInstance()._shopID_for_mpos);

        dm.setAppname("快递员助手");
        // The removal above leaves the query's answer at index 0, hence await(1).
        dm.query(HostApp.item("SD202310000001"), answers);
        answers.await(1);
        Map<String, String> headers = HostApp.server.headers().get(HostApp.server.headers().size() - 1);
        assertEquals("c-7", headers.get("x-courier"));
        // The app name set above is sent percent-encoded as UTF-8.
        assertEquals("%E5%BF%AB%E9%80%92%E5%91%98%E5%8A%A9%E6%89%8B", headers.get("app-name"));
        assertEquals("1.0.0", headers.get("app-version"));

        // An account other than the stored one gets no session, even on the same day.
        dm.init(app, "lina02", null, answers);
        assertEquals("outTime", answers.get(1));
    }

    @Test
    public void aLoginOfAnEarlierDayIsClearedAndLoggedOut() throws Exception {
        HostApp.login();
        Application app = (Application) dm.getContext();
        PerferctDao dao = new PerferctDao(app);
        // A trade record is stored for the logged-in operator so that its removal can be checked
        // after the cleanup.
        dao.updateItemInfo("E310100001", "SD202310000005", "s-1", null, 0, PerferctDao.DataType.DATA_QUERY, "{}");
        // The stored login time is moved back 24 hours, which turns the session into one from an
        // earlier day.
        new SPUtils("DHJTServer", app).putLong("TimeNow", System.currentTimeMillis() - 24L * 3600 * 1000);

        dm.init(app, answers);
        assertEquals("outTime", answers.remove(0));
        // The old session is cleared: the first-start flag is false again and the account's shop
        // name is empty.
        assertFalse(new SPUtils("DHJTServer", app).getBoolean("isNotFirst"));
        assertEquals("", new SPUtils("E310100001", app).getString("shopname"));

        // Under Robolectric, init's request to start DHJTService is only recorded. The test
        // therefore runs the service itself and then finds the stored trade gone.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DHJTService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(DHJTService.class, started).create().startCommand(0, 1);
        assertNull(dao.queryTradeInfo("E310100001", "SD202310000005", "s-1"));

        // With the session cleared, a second init still has nothing to restore.
        dm.init(app, answers);
        assertEquals("outTime", answers.remove(0));
    }

    @Test
    public void aWrongPasswordFailsWithTheServersMessage() throws Exception {
        // HostApp.login returns the login answer as text, carrying the server's own message.
        assertEquals("fail:密码错误", HostApp.login("zhangwei01", "wrong"));
        ContentValues cv = new ContentValues();
        cv.put("account", "nobody");
        cv.put("password", "x");
        dm.logging(cv, answers);
        answers.await(1);
        assertEquals("fail:账号不存在", answers.get(0));
    }

    @Test
    public void loggingSavesTheSessionAndLogOutEndsIt() throws Exception {
        Application app = HostApp.setUp();
        // A phone that keeps its device id from the app: the start and the login go on without it.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        dm.init(app, answers);
        ContentValues cv = new ContentValues();
        cv.put("account", "lina02");
        cv.put("password", "ln654321");
        dm.logging(cv, answers);
        // The init answer was not removed, so the login answer is the second one.
        answers.await(2);
        assertTrue(answers.get(1), answers.get(1).startsWith("ok:"));
        assertEquals("lina02", dm.getLoggedData().getAsString("account"));
        // The device-sn header is then sent empty rather than left out.
        assertEquals("", HostApp.server.headers().get(HostApp.server.headers().size() - 1).get("device-sn"));

        // After logOut, the same account on the same day gets outTime again.
        dm.logOut();
        dm.init(app, "lina02", null, answers);
        assertEquals("outTime", answers.get(2));
    }

    @Test
    public void problemReportsAreSentAndKept() throws Exception {
        HostApp.login();
        ArrayList<ProblemType> types = dm.getAllProblemType();
        assertEquals(5, types.size());

        ProblemHistroy his = new ProblemHistroy();
        his.itemid = "SD202310000002";
        his.memo = "客户不在家";
        his.type = types.get(2);
        // A report with one of the listed types is sent and kept with status SENDED and its type
        // code.
        dm.uploadProblem(his, answers);
        answers.await(1);
        assertEquals("sent", answers.get(0));
        ArrayList<ProblemHistroy> history = dm.getAllProblemHistroy();
        assertEquals(1, history.size());
        assertEquals(ProblemHistroyDao.Status.SENDED, history.get(0).status);
        assertEquals(types.get(2).code, history.get(0).type.code);

        his.itemid = "SD202310000003";
        // A type with a code of its own makes the upload fail. The report is still kept, second in
        // the history, with status UN_SENDED.
        his.type = new ProblemType();
        his.type.code = "P99";
        dm.uploadProblem(his, answers);
        answers.await(2);
        assertTrue(answers.get(1), answers.get(1).startsWith("fail:"));
        assertEquals(ProblemHistroyDao.Status.UN_SENDED, dm.getAllProblemHistroy().get(1).status);

        // cleanProblemHistroy empties the kept history.
        dm.cleanProblemHistroy();
        assertTrue(dm.getAllProblemHistroy().isEmpty());
    }
}
