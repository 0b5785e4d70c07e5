/*
 * Drives the loan, wealth, card-offer, fixed-page and reader-purchase screens end to end under
 * Robolectric. Each test starts at the login screen through tabs() and reaches its screen by a
 * labelled row of the More tab. Navigation takes the intent a screen last started and builds that
 * activity with setup(), so each next() call uses up one started intent and must follow the click
 * that started it. Pages are checked with find(), a depth-first search over visible views, and
 * with loaded(), which reads the URL a WebView was asked to load.
 */
package com.ixnezo.shoushua.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixnezo.shoushua.authenticator.AuthenticatorActivity;
import com.kaxiaozhu.four.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/** Loans, wealth, card offers, the fixed pages and buying readers, each reached from the login screen. */
public class LoanAndReaderJobsTest extends SignedInScreenTest {

    /**
     * Replaces the field's text; the id must belong to an EditText, or the cast fails.
     */
    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** The screen that from started last, opened. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from) {
        // Takes, and so removes, the next intent the shadow recorded, so each call must match
        // exactly one start. If the screen started nothing this is null, and the getComponent call
        // then fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The class is resolved from the component's name and the same intent is passed on, so
            // the new screen sees the extras it was started with. setup() takes it through create,
            // start and resume before it is returned.
            return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            // Turns a class that cannot be loaded into a test failure instead of a checked
            // exception that callers would have to declare.
            throw new AssertionError(e);
        }
    }

    /** Signs in the server's merchant on the login screen; the tabs it opens. */
    private static MainActivity tabs() {
        AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        type(login, R.id.account_edit, PHONE);
        type(login, R.id.password_edit, "123456");
        login.findViewById(R.id.login_btn).performClick();
        // Login finishing marks a successful sign-in; only then has it started the tabs screen
        // that next() reads.
        waitFor(login::isFinishing);
        return next(login);
    }

    /** Taps the row of the More tab with this label; the screen it opens. */
    private static <T extends Activity> T row(MainActivity main, String label) {
        // Selecting the More tab and idling the main looper lets the tab's list be shown and
        // filled before it is read.
        main.findViewById(R.id.rb_more).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = main.findViewById(R.id.more_list);
        int row = 0;
        // Scans the adapter from row 0 with no upper bound, so the label must be one of its items;
        // the first equal item wins.
        while (!label.equals(list.getAdapter().getItem(row))) {
            row++;
        }
        // Clicks by position with a null view; the position is also passed as the id.
        list.performItemClick(null, row, row);
        return next(main);
    }

    /** The first view of this kind with this text (any text if null) that is on screen, or null. */
    private static <T extends View> T find(View view, Class<T> kind, String text) {
        // Checks the view itself before its children, so the search is pre-order. isShown() rules
        // out views that are hidden or sit under a hidden parent. When text is given the view is
        // cast to TextView, so kind must then be a TextView type.
        if (kind.isInstance(view) && view.isShown()
                && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return kind.cast(view);
        }
        // The loop only runs for ViewGroups; a leaf that did not match falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), kind, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The URL the screen's web view was asked to load (outside pages are not fetched). */
    private static String loaded(Activity screen) {
        // Searches the whole window for the first visible WebView, so the screen must show one.
        // The shadow records the requested URL without fetching it.
        return shadowOf(find(screen.getWindow().getDecorView(), WebView.class, null)).getLastLoadedUrl();
    }

    /** The screen shows its title, and its page: a text on it or the start of the URL its web view loads. */
    private static void opens(Activity screen, String title, String page) {
        View root = screen.getWindow().getDecorView();
        assertTrue(title, find(root, TextView.class, title) != null);
        // A page beginning with http is matched as a prefix of the loaded URL, so a query the
        // screen appends still passes; any other page must be the exact text of a visible view.
        // For example, row 收益分析一 must show the text 收益分析 1, while a card-offer row is checked only
        // against the start of its URL.
        assertTrue(page, page.startsWith("http") ? loaded(screen).startsWith(page)
                : find(root, TextView.class, page) != null);
    }

    /** The camera the form started takes a photo into the file it asked for. */
    private static void photograph(Activity form) throws IOException {
        // The form must have started an activity for result whose intent names the output path in
        // the outputFilePath extra.
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        try (FileOutputStream out = new FileOutputStream(camera.intent.getStringExtra("outputFilePath"))) {
            // Writes an 8 by 8 JPEG at quality 90, so the file exists and decodes before the form
            // is told the photo was taken.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result is sent back with the camera's own request intent, which is how the shadow
        // matches it to the pending request. The result intent is empty, so the form must read the
        // photo from the file.
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void theCashFlowLoanIsAppliedForInFourSteps() throws IOException {
        // The screen is expected to carry the title 贷款 even though its More-tab row is labelled
        // 流水贷.
        LiuShuiDaiActivity loan = row(tabs(), "流水贷");
        assertEquals("贷款", loan.getTitle().toString());
        // Waits until the bank spinner, which is filled asynchronously, holds five entries before
        // the first step is filled in.
        waitFor(() -> ((Spinner) loan.findViewById(R.id.banks_sp)).getCount() == 5);
        type(loan, R.id.daikuan_money, "5000");
        loan.findViewById(R.id.daikuan_shijian_15).performClick();
        loan.findViewById(R.id.daikuan_shenqing).performClick();
        // Pressing apply moves to the personal details step; its next-button row becoming visible
        // marks the change of step.
        waitFor(() -> loan.findViewById(R.id.ziliao_next_ll).isShown());

        // Fields and values are paired by index, so the two arrays must keep the same length and
        // order. The name is typed twice, once for each name field.
        int[] fields = {R.id.daikuan_name, R.id.daikuan_phone, R.id.daikuan_age, R.id.daikuan_company,
                R.id.daikuan_adress, R.id.daikuan_salary, R.id.daikuan_company_phone, R.id.daikuan_urgent,
                R.id.daikuan_urgent_phone, R.id.daikuan_name1, R.id.daikuan_bank_num};
        String[] values = {"张三", PHONE, "30", "某公司", "长安街1号", "8000", "01088886666", "李四", "13900000002",
                "张三", "6222021234567890"};
        for (int i = 0; i < fields.length; i++) {
            type(loan, fields[i], values[i]);
        }
        loan.findViewById(R.id.daikuan_next).performClick();
        loan.findViewById(R.id.bank_tv).performClick();
        // Picks the fifth entry (index 4) of the bank chooser dialog, which the next line expects
        // to see in daikuan_bank.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertEquals("招商银行", text(loan, R.id.daikuan_bank));
        loan.findViewById(R.id.daikuan_bank_next).performClick();
        loan.findViewById(R.id.daikuan_submit).performClick();
        // Submitting before any photo is taken must be refused with the toast for the first photo.
        waitFor(() -> "审核照片1不可为空！".equals(ShadowToast.getTextOfLatestToast()));

        // The first two photo buttons open the camera directly, and each photograph() call answers
        // the request just started.
        loan.findViewById(R.id.daikuan_paizhao1).performClick();
        photograph(loan);
        loan.findViewById(R.id.daikuan_paizhao2).performClick();
        photograph(loan);
        loan.findViewById(R.id.daikuan_paizhao3).performClick();
        // The third photo button first opens a tip screen for result. Confirming it there and
        // handing back its code and intent makes the loan screen start the camera that the
        // following photograph() answers.
        ShadowActivity.IntentForResult example = shadowOf(loan).getNextStartedActivityForResult();
        ToastTakePhotoActivity tip = Robolectric.buildActivity(ToastTakePhotoActivity.class, example.intent).setup().get();
        tip.findViewById(R.id.confirm_take_photo_btn).performClick();
        shadowOf(loan).receiveResult(example.intent, shadowOf(tip).getResultCode(), shadowOf(tip).getResultIntent());
        photograph(loan);
        loan.findViewById(R.id.daikuan_submit).performClick();
        // With all three photos taken the submit goes through; the screen finishing and the
        // success toast mark the end of the application.
        waitFor(loan::isFinishing);
        assertEquals("贷款申请已提交", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loansWealthPlatformsAndCardOffersOpenTheirPartnersPages() {
        MainActivity main = tabs();
        FuwuLoanActivity loans = row(main, "贷款");
        // The zhongan entry opens a web screen whose URL ends with parameter s set to whatever
        // saru() returns.
        loans.findViewById(R.id.daikuan_zhongan).performClick();
        DaiKuanWebActivity partner = next(loans);
        assertEquals("贷款", partner.getTitle().toString());
        assertEquals("http://partner.example/daikuan/zhongan.html?s=" + saru(), loaded(partner));
        // The qianzhan entry instead opens the card-offer screen with its query section hidden.
        // Its tips button then opens a page with a fixed query that does not use saru().
        loans.findViewById(R.id.daikuan_qianzhan).performClick();
        Apply_CreditCardActivity offer = next(loans);
        assertEquals(View.GONE, offer.findViewById(R.id.creditcard_query_ll).getVisibility());
        offer.findViewById(R.id.submit_tips).performClick();
        assertEquals("http://partner.example/weifei/loan.html?p=e15&l=4&s=2872", loaded(next(offer)));
        // The return button only closes the offer screen, leaving the loans screen in place.
        offer.findViewById(R.id.return_btn).performClick();
        assertTrue(offer.isFinishing());

        // Wealth platforms use a separate web screen that shows its title in title_text_licai
        // rather than in the window title.
        FuwuLicaiActivity wealth = row(main, "理财平台");
        assertEquals("理财平台", wealth.getTitle().toString());
        wealth.findViewById(R.id.licai_lujin).performClick();
        LiCaiWebActivity platform = next(wealth);
        assertEquals("理财平台", text(platform, R.id.title_text_licai));
        assertEquals("http://partner.example/licai/lujin.html?s=" + saru(), loaded(platform));

        LoanDaimaTipsActivity daima = row(main, "贷嘛贷款");
        // The expected link joins a fixed prefix with saru(). The same string must be both copied
        // to the clipboard and loaded by the web screen.
        String link = "https://www.daima360.com/user/toloan?channel=400-WAP400+" + saru();
        daima.findViewById(R.id.loan_daima_copy).performClick();
        assertEquals(link, ((ClipboardManager) daima.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        daima.findViewById(R.id.loan_daima_submit).performClick();
        LiCaiWebActivity page = next(daima);
        assertEquals("贷嘛贷款", text(page, R.id.title_text_licai));
        assertEquals(link, loaded(page));
    }

    @Test
    public void eachFixedPageOpensWithItsTitleAndPage() {
        MainActivity main = tabs();
        // Each row holds the More-tab label, the expected title and the page, which is either
        // visible text or a URL prefix, as opens() decides.
        String[][] pages = {{"收益分析一", "收益分析", "收益分析 1"}, {"收益分析二", "收益分析", "收益分析 2"},
                {"收益分析三", "收益分析", "收益分析 3"},
                {"光大信用卡", "光大信用卡", "https://xyk.cebbank.com/cebmms/apply/fz/card-apply-index.htm"},
                {"兴业信用卡", "兴业信用卡", "https://ccshop.cib.com.cn:8010/application/cardapp/"},
                {"招商信用卡", "招商信用卡", "https://ccclub.cmbchina.com/mca/MPreContract.aspx"},
                {"中国银行信用卡", "中国银行信用卡", "https://apply.mcard.boc.cn/apply/"},
                {"中信信用卡", "中信信用卡", "https://creditcard.ecitic.com/citiccard/newwap/"},
                {"小额速贷", "小额速贷", "http://h5test.example:8080/fxdWeb/"}, {"分享", "分享", "分享"},
                {"银行列表", "银行列表", "银行列表"}};
        for (String[] page : pages) {
            // row() reselects the More tab each time, so every page is opened from the tabs and
            // not from the page before.
            opens(row(main, page[0]), page[1], page[2]);
        }
        FuwuUpdateActivity upgrade = row(main, "我要升级");
        // The four privilege buttons must open pages numbered 1 to 4 in order, matched through i +
        // 1.
        int[] privileges = {R.id.fuwu_shengji1, R.id.fuwu_shengji2, R.id.fuwu_shengji3, R.id.fuwu_shengji4};
        for (int i = 0; i < privileges.length; i++) {
            upgrade.findViewById(privileges[i]).performClick();
            opens(next(upgrade), "特权解析", "特权解析 " + (i + 1));
        }
        // The credit query entry is on the setting tab, so that tab is selected and the looper
        // idled before the entry is clicked.
        main.findViewById(R.id.rb_setting).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.fuwu_zhengxin).performClick();
        CreditTipsActivity tips = next(main);
        tips.findViewById(R.id.credit_query_submit).performClick();
        // The tips screen's submit opens the query page, which is checked by URL prefix.
        opens(next(tips), "征信查询", "http://www.kuaicha.info/mobile/credit/credit.html");
    }

    /** Taps a label of the reader order and picks a row of the list the server's reply opens. */
    private static void pick(Activity order, int label, int row) {
        // Remembering the dialog shown before the click lets the wait tell the newly filled list
        // dialog apart from an earlier one, such as the previous pick's list.
        Dialog before = ShadowDialog.getLatestDialog();
        order.findViewById(label).performClick();
        // The list is looked up by R.id.list inside the dialog, so the dialog only counts once its
        // content holds that view.
        waitFor(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.list) != null);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, row, row);
    }

    @Test
    public void readersAreOrderedToACityOfTheServerAndPaidByQrCodeOrSavedCard() {
        MainActivity main = tabs();
        // Runs the whole order twice, once paid by QR code and once by saved card. The shop is
        // reopened each time because the previous order's screens finish.
        for (int way : new int[]{R.id.choice_weixin, R.id.choice_nocard}) {
            Activity shop = row(main, "购买刷卡器");
            // Two taps on the first reader type and one on the second. The first line total must
            // read ￥198.00, which is two of the first type, and the order total later reads ￥397.
            for (int button : new int[]{R.id.shebei_jia1, R.id.shebei_jia1, R.id.shebei_jia2}) {
                shop.findViewById(button).performClick();
            }
            assertEquals("￥198.00", text(shop, R.id.shebei_money1));
            shop.findViewById(R.id.shebei_submit).performClick();
            DeviceInfoActivity order = next(shop);
            // Waits for the order screen's loading dialog to close before any pick, so pick()
            // takes a finished dialog as its baseline.
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            pick(order, R.id.province_tv1, 2);
            pick(order, R.id.city_tv1, 1);
            assertEquals("广东省深圳市", text(order, R.id.province_et1) + text(order, R.id.city_et1));
            // Choosing another province must clear the chosen city, and the city list is then
            // filled for the new province. Rows 3 and 0 give the province and city expected later
            // in the server's detail.
            pick(order, R.id.province_tv1, 3);
            assertEquals("", text(order, R.id.city_et1));
            pick(order, R.id.city_tv1, 0);
            type(order, R.id.shebei_name, "张三");
            type(order, R.id.shebei_phone, PHONE);
            type(order, R.id.shebei_adress, "西湖路1号");
            order.findViewById(way).performClick();
            order.findViewById(R.id.shebei_info_submit).performClick();
            waitFor(order::isFinishing);

            Activity pay = next(order);
            // On the saved-card path the order id comes from the soId extra. The QR path replaces
            // it below by asking the server for the order behind the payment id.
            String readers = pay.getIntent().getStringExtra("soId");
            if (way == R.id.choice_weixin) {
                assertEquals("￥397", text(pay, R.id.qrcode_amount));
                readers = server.detail(pay.getIntent().getStringExtra("id"));
                // The server's detail of the order must list two readers of the first type, one of
                // the second, and the name, phone and full address entered above.
                assertEquals("无键盘刷卡器 x2; 有键盘刷卡器 x1; 张三 " + PHONE + " 浙江省杭州市西湖路1号",
                        server.detail(readers));
                server.markPaid(pay.getIntent().getStringExtra("id"));
                // Each poll moves the main looper on three seconds, so the QR screen's timed
                // status checks run and can see the payment marked paid.
                waitFor(() -> {
                    ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
                    return "支付成功".equals(text(pay, R.id.qrcode_state));
                });
            } else {
                assertEquals("￥397", text(pay, R.id.nocard_amount));
                // The saved cards arrive asynchronously, so the list must have a row before submit
                // pays with it.
                waitFor(() -> ((ListView) pay.findViewById(R.id.nocard_list)).getChildCount() > 0);
                pay.findViewById(R.id.nocard_submit).performClick();
                waitFor(pay::isFinishing);
            }
            // Whichever way it was paid, the order must end up paid on the server.
            assertTrue(server.paid(readers));
        }
    }
}
