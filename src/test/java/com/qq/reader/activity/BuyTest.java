/*
 * Drives the pay page of server book 7, whose second chapter is the paid one the tests unlock,
 * using BillingStub balances, recharges and vouchers. open() always enters chapter 2 and waits for
 * the first page type other than 999 or 1000. After that, page types, the top page's button
 * labels, toasts and dialog texts are asserted. Purchases are checked by the balance the stub
 * keeps: in these tests a chapter costs 20 and a rent costs 50.
 */
package com.qq.reader.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.qq.reader.TestSupport;
import com.qq.reader.common.db.handle.DbHandle;
import com.qq.reader.common.login.LoginHelper;
import com.qq.reader.cservice.onlineread.OnlineTag;
import com.qq.reader.readengine.kernel.PageIndex;
import com.qq.reader.stub.BillingStub;
import com.qq.reader.stub.BookServer;
import com.qq.reader.view.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BuyTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BookServer server;
    private ReaderPageActivity a;

    @Before
    public void setUp() throws Exception {
        DbHandle.reset();
        // Three chapters. The one opened is "Chapter two", and its "paid text" is what the tests
        // look for once it is bought.
        TestSupport.writeServerBook(tmp.getRoot(), "7", "name=Paid\nauthor=A\nfree=1\nprice=20\n",
                "Chapter one\nfree text here.\n", "Chapter two\npaid text here.\n", "Chapter three\nmore paid.\n");
        server = TestSupport.startServer(tmp.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void open(boolean login) throws Exception {
        if (login) {
            LoginHelper.login(RuntimeEnvironment.getApplication());
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ReaderPageActivity.class);
        i.putExtra("com.qq.reader.fromonline", true);
        // setCurChapter(2) opens the second chapter, and no "filepath" extra is set.
        i.putExtra("com.qq.reader.OnlineTag", new OnlineTag("7", "", 0).setCurChapter(2).setBookName("Paid"));
        a = TestSupport.startReader(i).get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Returns on the first page type that is neither 999 nor 1000.
                return pageType() != 999 && pageType() != 1000;
            }
        });
    }

    private int pageType() {
        return a.pageSwitcher.getBookCore().getPageListener().getPageType();
    }

    private void waitFor(Callable<Boolean> c) throws Exception {
        assertTrue(TestSupport.settleUntil(c));
    }

    private void waitDialog(final String part) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TestSupport.dialogText().contains(part);
            }
        });
    }

    /**
     * Clicks a button of the newest dialog, which must be an AlertDialog that has the given
     * button.
     */
    private void click(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    private List<String> buttons() {
        // The labels come from the top page in order, so get(0) is the first button.
        return a.pageSwitcher.getTopPage().getButtonLabels();
    }

    private void waitPage(final int type) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // idleFor advances the main looper's clock by 50 ms on every check, so messages
                // posted with a delay also run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return pageType() == type;
            }
        });
    }

    private void assertPaidChapterShown() throws Exception {
        waitPage(999);
        // Reaching type 999 is not enough; the current page must also show the paid chapter's
        // text.
        List<String> lines = a.pageSwitcher.getBookCore().getPageLines(PageIndex.current);
        assertTrue(String.valueOf(lines), String.valueOf(lines).contains("paid text"));
    }

    @Test
    public void payPageShowsPriceBalanceAndButtons() throws Exception {
        open(false);
        assertEquals(1005, pageType());
        assertTrue(buttons().toString(), buttons().contains("登录"));
        a.finish();
        open(true);
        assertEquals(1009, pageType());
        assertEquals("充值", buttons().get(0));
        // The toast combines the price 20 from book 7's info with the stub balance of 0.
        assertEquals("本章20书币，余额0书币", ShadowToast.getTextOfLatestToast());
        assertTrue(buttons().toString(), buttons().contains("租阅全本") && buttons().contains("整本购买"));
        a.finish();
        // A balance of 30 covers the price of 20, and the page is expected to become type 1003
        // with "购买本章" first.
        BillingStub.setBalance(30);
        open(true);
        assertEquals(1003, pageType());
        assertEquals("购买本章", buttons().get(0));
    }

    @Test
    public void buyChapterRefusedThenBoughtAndShown() throws Exception {
        BillingStub.setBalance(20);
        open(true);
        assertEquals(1003, pageType());
        BillingStub.setBalance(0);
        // Reruns the charge check directly after the balance changes. A balance of 0 leads to type
        // 1009 with no tip text; a balance of 25 leads to the chapter and leaves 25 - 20 = 5.
        a.onChapterNotChargeable();
        waitPage(1009);
        assertEquals("充值", buttons().get(0));
        assertNull(a.pageSwitcher.getBookCore().getPageListener().getPageInfo().getTipText());
        BillingStub.setBalance(25);
        a.onChapterNotChargeable();
        assertPaidChapterShown();
        assertEquals(5, BillingStub.getBalance());
        // The chapter must still be shown after further settling, and no tip may appear.
        TestSupport.settle();
        assertPaidChapterShown();
        assertNull(a.pageSwitcher.getBookCore().getPageListener().getPageInfo().getTipText());
    }

    @Test
    public void buyDialogGoesToRechargeThenBuys() throws Exception {
        open(true);
        // Action 1005 opens the buy dialog. The price is its own TextView, which is why it appears
        // as "[20]".
        a.onActionClick(1005);
        waitDialog("余额：0书币");
        String shown = TestSupport.dialogText();
        assertTrue(shown, shown.contains("书名：Paid") && shown.contains("[20]"));
        // With a balance of 0 the positive button goes to recharge, and the stub counts one
        // recharge. The dialog then shows the new balance of 100, and the second click buys,
        // leaving 100 - 20 = 80.
        click(DialogInterface.BUTTON_POSITIVE);
        BillingStub.setBalance(100);
        waitDialog("余额：100书币");
        assertEquals(1, BillingStub.getRechargeCount());
        click(DialogInterface.BUTTON_POSITIVE);
        assertPaidChapterShown();
        assertEquals(80, BillingStub.getBalance());
    }

    @Test
    public void rentRefusedForBalanceThenRented() throws Exception {
        open(true);
        // Action 1002 is expected to go straight to recharge, which the stub counts.
        a.onActionClick(1002);
        assertTrue(TestSupport.settleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return BillingStub.getRechargeCount() == 1;
            }
        }));
        a.onActionClick(1003);
        waitDialog("余额：0书币");
        String shown = TestSupport.dialogText();
        // The rent dialog must hold a TextView ending in "租阅" (texts adds the closing bracket),
        // the price "[50]" and "余额不足".
        assertTrue(shown, shown.contains("租阅]") && shown.contains("[50]") && shown.contains("余额不足"));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestSupport.settleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return BillingStub.getRechargeCount() == 2;
            }
        }));
        // After the second recharge, the page must still be type 1009.
        TestSupport.settle();
        assertEquals(1009, pageType());
        BillingStub.setBalance(60);
        a.onActionClick(1003);
        waitDialog("余额：60书币");
        click(DialogInterface.BUTTON_POSITIVE);
        assertPaidChapterShown();
        // Renting with a balance of 60 leaves 60 - 50 = 10.
        assertEquals(10, BillingStub.getBalance());
    }

    @Test
    public void voucherListShown() throws Exception {
        open(true);
        // Without vouchers the top page has no "代金券" button, and action 1004 shows the empty-list
        // text.
        assertFalse(buttons().contains("代金券"));
        a.onActionClick(1004);
        waitDialog("我的书券");
        assertTrue(TestSupport.dialogText(), TestSupport.dialogText().contains("暂无可用书券"));
        ShadowDialog.getLatestDialog().dismiss();
        a.finish();
        // The voucher is added to the stub before the reader opens again, so the new page offers
        // the voucher button.
        BillingStub.addVoucher("New", 5, 0);
        open(true);
        assertTrue(buttons().toString(), buttons().contains("代金券"));
        a.onActionClick(1004);
        // The list entry has two spaces between the name and the amount.
        waitDialog("New  5书币");
        ShadowDialog.getLatestDialog().dismiss();
        a.onActionClick(1005);
        // The buy and rent dialogs both report the voucher count next to the balance. The negative
        // button closes the buy dialog before the rent dialog opens.
        waitDialog("余额：0书币  书券1张");
        click(DialogInterface.BUTTON_NEGATIVE);
        a.onActionClick(1003);
        waitDialog("租阅]");
        waitDialog("余额：0书币  书券1张");
    }
}
