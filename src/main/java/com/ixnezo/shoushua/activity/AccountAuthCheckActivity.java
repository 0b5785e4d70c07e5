/*
 * Runs a two-step account verification screen. First the user photographs the front of an ID card;
 * the image is Base64-encoded and sent for recognition, and the returned name and ID number fill
 * the form. Then the user types or photographs a settlement card number, looks up its branch, and
 * submits everything. Every request goes through the shared HandBrushHttpEngine singleton with
 * this activity as listener, and each result comes back to onReceivedData under a numeric API id
 * (5 bank list, 63 submission, 69 branch lookup, 82 ID-card recognition, 83 bank-card
 * recognition). The camera and branch-search screens report back through onActivityResult, which
 * stores the encoded images and the chosen branch in fields that the callbacks and the final
 * submit read later.
 */
package com.ixnezo.shoushua.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.CustomAlertDialogCreater;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.DebugFlag;
import com.gokuai.library.util.UtilDialog;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.adapter.BankAdapter;
import com.ixnezo.shoushua.data.AuthData;
import com.ixnezo.shoushua.data.BankEntity;
import com.ixnezo.shoushua.data.BranchData;
import com.ixnezo.shoushua.data.CameraCard;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.data.ZhiHnagData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.Base64Util;
import com.ixnezo.shoushua.utils.HandBrushImageUtil;
import com.ixnezo.shoushua.utils.HandBrushUtil;
import com.ixnezo.shoushua.utils.Utils;
import com.ixnezo.shoushua.views.LoadingDialog;

import java.util.List;

import myapplication.FileUtil;
import myapplication.camera.CameraActivity;

/**
 * Acts as both the network listener and the click listener, so one instance handles every request
 * result and every button tap on this screen.
 */
public class AccountAuthCheckActivity extends BaseActionBarActivity implements HttpEngine.DataListener, View.OnClickListener {
    private ImageView auth_account_return;////返回
    private LinearLayout prent_ll;////全屏颜色更改的视图
    private ImageView auth_img_state1;
    private ImageView auth_img_state2;
    private ImageView auth_camera_img;
    private Button auth_camera_btn;
    private LinearLayout auth_account_info_ll;
    private ImageView auth_camera_show;
    private EditText auth_account_name;////姓名
    private TextView auth_account_idcard;////身份证号码
    private LinearLayout auth_account_input_ll;////输入显示的地方
    private Button auth_camera_next;////下一步按钮
    private EditText auth_account_cardnum;////结算账号
    private ImageView auth_bankcard_camera;////银行卡拍照
    private TextView auth_zhihang;////点击选择支行
    private Button auth_bankcard_next;////下一步按钮
    private LinearLayout auth_account_bankcard_ll;////银行信息展示的线性布局
    private TextView mET_BlanceAccountName;////账户户主
    private TextView mET_IDCard;////身份证
    private EditText mET_BlanceAccountNum;////结算账户
    private List<BankEntity> banks;
    private Spinner banks_sp;
    private ImageView   auth_account_bank_camera;
    private TextView auth_account_zhihang;
    /**
     * Holds this activity and is passed to HandBrushUtil.checkAccountSign during setup.
     */
    private AccountAuthCheckActivity context = AccountAuthCheckActivity.this;
    /**
     * The camera request codes differ from the literal 1 used for the branch search, so
     * onActivityResult can tell the three results apart.
     */
    private static final int REQUEST_CODE_BANKCARD = 110;
    private static final int REQUEST_CODE_CAMERA = 102;
    private UserData userData;
    private LoadingDialog dialog;
    private BankEntity entity;
    private BankAdapter adapter;
    /**
     * Set only when the user picks a bank from the fallback picker dialog shown for the branch
     * lookup.
     */
    private String bankId;
    private BranchData branchData;
    private String phone;
    /**
     * Branch number returned by the branch search. It stays null until a branch has been chosen,
     * and authInfo receives it as is.
     */
    private String bank_num;
    private String idCard;
    private Button rightFunction;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_auth2);
        initView();
    }

    /**
     * The loading dialog is created first because onRequestStart and onRequestEnd use it for later
     * requests. The "phone" extra is kept for the final submit. If the account-sign check fails,
     * the activity finishes and the bank list is never requested.
     */
    private void initView() {
        dialog = new LoadingDialog(AccountAuthCheckActivity.this);
        phone = getIntent().getStringExtra("phone");
        prent_ll = (LinearLayout) findViewById(R.id.prent_ll);
        fullScreen(this,prent_ll);
        auth_account_return = (ImageView) findViewById(R.id.auth_account_return);

        auth_img_state1 = (ImageView) findViewById(R.id.auth_img_state1);
        auth_img_state2 = (ImageView) findViewById(R.id.auth_img_state2);


        auth_camera_img = (ImageView) findViewById(R.id.auth_camera_img);
        auth_account_bank_camera = (ImageView) findViewById(R.id.auth_account_bank_camera);
        auth_camera_btn = (Button) findViewById(R.id.auth_camera_btn);
        auth_account_info_ll = (LinearLayout) findViewById(R.id.auth_account_info_ll);
        auth_camera_show = (ImageView) findViewById(R.id.auth_camera_show);
        auth_account_name = (EditText) findViewById(R.id.auth_account_name);
        auth_account_idcard = (TextView) findViewById(R.id.auth_account_idcard);
        auth_account_input_ll = (LinearLayout) findViewById(R.id.auth_account_input_ll);
        auth_camera_next = (Button) findViewById(R.id.auth_camera_next);
        auth_account_cardnum = (EditText) findViewById(R.id.auth_account_cardnum);
        auth_account_zhihang = (TextView) findViewById(R.id.auth_account_zhihang);
        auth_account_bankcard_ll = (LinearLayout) findViewById(R.id.auth_account_bankcard_ll);
        auth_bankcard_next = (Button) findViewById(R.id.auth_bankcard_next);
        banks_sp = (Spinner) findViewById(R.id.banks_sp);
        auth_account_zhihang.setOnClickListener(this);
        auth_account_bank_camera.setOnClickListener(this);
        auth_camera_img.setOnClickListener(this);
        auth_camera_btn.setOnClickListener(this);
        auth_camera_next.setOnClickListener(this);
        auth_bankcard_next.setOnClickListener(this);
        auth_account_return.setOnClickListener(this);
        // The user data supplies the number sent with every recognition request and with the final
        // submit.
        userData = HandBrushHttpEngine.getInstance().getUserData();
        if (!HandBrushUtil.checkAccountSign(context, userData)) {
            finish();
            return;
        }else
            HandBrushHttpEngine.getInstance().getBanks(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.auth_account_return://返回
                finish();
                break;
            case R.id.auth_camera_img://拍身份证
                // The fast-click guard stops a double tap from opening two camera screens for the
                // same request code.
                if (Utils.isNotFastClick()) {
                    Intent intent2 = new Intent(this, CameraActivity.class);
                    // The ID-card and bank-card captures both write to this one save file, and
                    // onActivityResult reads it back at once. Each image is therefore encoded
                    // before the next capture overwrites it.
                    intent2.putExtra("outputFilePath", FileUtil.getSaveFile(getApplication()).getAbsolutePath());
                    intent2.putExtra("contentType", "IDCardFront");
                    startActivityForResult(intent2, REQUEST_CODE_CAMERA);
                }
                break;
            case R.id.auth_camera_btn://拍身份证
                if (Utils.isNotFastClick()) {
                    Intent intent = new Intent(this, CameraActivity.class);
                    intent.putExtra("outputFilePath", FileUtil.getSaveFile(getApplication()).getAbsolutePath());
                    intent.putExtra("contentType", "IDCardFront");
                    startActivityForResult(intent, REQUEST_CODE_CAMERA);
                }
                break;
            // Moves from step one to step two. It hides the ID inputs and the next button, swaps
            // the two step icons and shows the bank card section. The name and ID fields keep
            // their text for the final submit.
            case R.id.auth_camera_next://照上传身份证后点击下一步
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        auth_account_input_ll.setVisibility(View.GONE);
                        auth_camera_next.setVisibility(View.GONE);
                        auth_img_state1.setImageResource(R.drawable.auth_normal);
                        auth_img_state2.setImageResource(R.drawable.auth_card_state);
                        auth_account_bankcard_ll.setVisibility(View.VISIBLE);
                        auth_bankcard_next.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case R.id.auth_account_bank_camera://银行卡拍照上传
                if (Utils.isNotFastClick()) {
                    Intent intent1 = new Intent(this, CameraActivity.class);
                    intent1.putExtra("outputFilePath", FileUtil.getSaveFile(getApplication()).getAbsolutePath());
                    intent1.putExtra("contentType", "bankCard");
                    startActivityForResult(intent1, REQUEST_CODE_BANKCARD);
                }
                break;
            case R.id.auth_account_zhihang://查询卡号对应的支行
                // Spaces are removed because card numbers are often typed in groups; for example,
                // "6222 0200 1234" becomes "622202001234".
                String cardNum1 = auth_account_cardnum.getText().toString().replace(" ", "");
                if (TextUtils.isEmpty(cardNum1)) {
                    UtilDialog.showNormalToast("结算账号不可为空！");
                    return;
                }
                // The branch lookup result comes back as API id 69.
                HandBrushHttpEngine.getInstance().zhihangInfo(this,cardNum1);
                break;
            case R.id.auth_bankcard_next://最后一步
                // The fields are checked in this order: ID number, card number, name, branch. The
                // first empty one shows its toast and ends the click without sending anything.
                String auth_idCard = auth_account_idcard.getText().toString().replace(" ", "");
                if (TextUtils.isEmpty(auth_idCard)) {
                    UtilDialog.showNormalToast("身份证信息不可为空！");
                    return;
                }
                String cardNum = auth_account_cardnum.getText().toString().replace(" ", "");
                if (TextUtils.isEmpty(cardNum)) {
                    UtilDialog.showNormalToast("结算账号不可为空！");
                    return;
                }
                String accountNmae = auth_account_name.getText().toString().replace(" ", "");
                if (TextUtils.isEmpty(accountNmae)) {
                    UtilDialog.showNormalToast("姓名不可为空！");
                    return;
                }
                String zhihang = auth_account_zhihang.getText().toString().replace(" ", "");
                if (TextUtils.isEmpty(zhihang)) {
                    UtilDialog.showNormalToast("支行信息不可为空！");
                    return;
                }
                // bank_num comes from the branch search, while zhihang is the branch name shown on
                // screen. The result comes back as API id 63.
                HandBrushHttpEngine.getInstance().authInfo(this, userData.getSaruNum(),phone, cardNum, accountNmae, auth_idCard,bank_num,zhihang);
                break;
        }
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog();
        } else {
            if (apiId == 5){
                if (object != null) {
                    banks = (List<BankEntity>) object;
                    // The same adapter backs the bank picker dialog in the branch lookup branch.
                    // If the bank list never arrived, that dialog has no adapter.
                    adapter = new BankAdapter(this, banks);
                    banks_sp.setAdapter(adapter);
                } else {
                    UtilDialog.showNormalToast("连接服务器失败！");
                }
            }else if (apiId == 63) {
                if (object != null) {
                    AuthData authData = (AuthData) object;
                    // Code "0" means the submission succeeded. The code sends the "action.auth1"
                    // broadcast and then opens the next screen. Any other code shows the server's
                    // error text in a blocking dialog.
                    if (authData.getCode().equals("0")) {
                        Intent intent = new Intent();
                        intent.setAction("action.auth1");
                        sendBroadcast(intent);
                        // The same Intent, still carrying its action, is reused. The explicit
                        // class set here decides which activity starts.
                        intent.setClass(this, AccountAuthActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        showUpVerDialog(authData.getError());
                    }
                } else {
                    UtilDialog.showNormalToast("连接服务器失败！");
                }
            } else if (apiId == 69) {
                if (object != null) {
                    ZhiHnagData zhiHnagData = (ZhiHnagData) object;
                    if (!zhiHnagData.equals(null)) {
                        // For a debit card, the branch search opens straight away with the bank id
                        // from the lookup. A credit card is refused with a toast. For any other
                        // card type, the user picks the bank by hand from the loaded list.
                        if (zhiHnagData.getCardType().equals("DEBIT_CARD")) {
                            Intent intent = new Intent();
                            intent.putExtra("bankId", zhiHnagData.getBankId());
                            intent.setClass(this,SearchBankActivity.class);
                            startActivityForResult(intent, 1);
                        } else if (zhiHnagData.getCardType().equals("CREDIT_CARD")) {
                            UtilDialog.showNormalToast("该卡号是信用卡号！");
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The which value indexes banks directly because the adapter
                                    // was built from that same list.
                                    entity = banks.get(which);
                                    bankId = entity.getBankHeadOfficeNum();
                                    Intent intent = new Intent();
                                    intent.putExtra("bankId", bankId);
                                    intent.setClass(AccountAuthCheckActivity.this, SearchBankActivity.class);
                                    startActivityForResult(intent, 1);
                                }
                            });
                            builder.setCancelable(true);
                            builder.create().show();
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                entity = banks.get(which);
                                bankId = entity.getBankHeadOfficeNum();
                                Intent intent = new Intent();
                                intent.putExtra("bankId", bankId);
                                intent.setClass(AccountAuthCheckActivity.this, SearchBankActivity.class);
                                startActivityForResult(intent, 1);
                            }
                        });
                        builder.setCancelable(true);
                        builder.create().show();
                    }
                } else {
                    // A null lookup result is reported to the user as an unsupported settlement
                    // card.
                    UtilDialog.showNormalToast("不支持的结算卡，请更换结算卡！");
                }
            } else if (apiId == 82) {
                if (object != null) {
                    final CameraCard cameraCard = (CameraCard) object;
                    // A result code of 0 means recognition succeeded. The photo shown is decoded
                    // from idCardString, which onActivityResult stored before sending the request,
                    // and the recognized name and ID number fill the step-one fields.
                    if (cameraCard.getResultCode() == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                auth_account_info_ll.setVisibility(View.GONE);
                                auth_camera_show.setImageBitmap(Base64Util.convertStringToIcon(idCardString));
                                auth_account_input_ll.setVisibility(View.VISIBLE);
                                auth_camera_next.setVisibility(View.VISIBLE);
                                auth_account_name.setText(cameraCard.getName());
                                auth_account_idcard.setText(cameraCard.getCerNo());
                            }
                        });
                    } else {
                        UtilDialog.showNormalToast("卡片信息识别失败，请重新拍摄");
                    }
                }
            } else if (apiId == 83) {
                if (object != null) {
                    final CameraCard cameraCard = (CameraCard) object;
                    if (cameraCard.getResultCode() == 0) {
                        // Only the card number is filled in; the user must still tap the branch
                        // field to look up and choose a branch.
                        auth_account_cardnum.setText(cameraCard.getAccNo());
                    } else {
                        UtilDialog.showNormalToast("卡片信息识别失败，请重新拍摄");
                    }
                }
            }
        }
    }

    @Override
    public void onRequestStart(int apiId) {
        // The blocking loading dialog appears only for the submission and the two recognition
        // calls. The bank list and branch lookup run with no dialog, and touching outside the
        // dialog cannot close it.
        if (apiId == 63) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else if (apiId == 82 || apiId == 83) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    @Override
    public void onRequestEnd(int apiId) {
        // Dismisses the dialog for exactly the ids that showed it, so each show has a matching
        // dismiss.
        if (apiId == 63) {
            dialog.dismiss();
        } else if (apiId == 82 || apiId == 83) {
            dialog.dismiss();
        }
    }

    /**
     * Shows a server error message in a dialog the user cannot cancel. Its only button just closes
     * the dialog, while the back key leaves the whole screen.
     */
    private void showUpVerDialog(String message) {
        TextView textView = new TextView(this);
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.dingdan_zhifubao);
        textView.setTextSize(14);
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());
        // A gravity of 17 is Gravity.CENTER, which centres the message both horizontally and
        // vertically.
        textView.setGravity(17);
        textView.setText(message);
        CustomAlertDialogCreater alertDialogCreater = CustomAlertDialogCreater.build(this);
        alertDialogCreater.setView(imageView);
        alertDialogCreater.setTitle("温馨提示").setView(textView);
        alertDialogCreater.setOnPositiveListener(null);
        alertDialogCreater.setPositiveText("我知道了");
        Dialog upVerDialog = alertDialogCreater.create();
        // Because the dialog cannot be cancelled, the key listener below handles the back key. It
        // dismisses any loading dialog and finishes the activity, and it returns true so the key
        // goes no further.
        upVerDialog.setCancelable(false);
        upVerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    UtilDialog.dismissLoadingDialog(AccountAuthCheckActivity.this);
                    finish();
                    return true;
                }
                return false;
            }
        });
        upVerDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            // SearchBankActivity returns the branch as a Parcelable stored under the BranchData
            // class name.
            branchData = (BranchData) data.getParcelableExtra(BranchData.class.getName());
            DebugFlag.logBugTracer(branchData.getBankBranchName()+"：支行信息");
            // The branch number is kept for submission, and the branch name is put in the text
            // field that the final check and submit read.
            bank_num = branchData.getBankBranchNum();
            DebugFlag.logBugTracer(bank_num+"：支行信息ID");
            auth_account_zhihang.setText(branchData.getBankBranchName());
        }else       if (requestCode == REQUEST_CODE_CAMERA && resultCode == RESULT_OK && data != null) {
            String contentType = data.getStringExtra("contentType");
            // The saved image is encoded before contentType is checked and kept in idCardString,
            // so the API 82 callback can display it later. Only an "IDCardFront" capture is sent
            // for recognition.
            idCardString = HandBrushImageUtil.imageToBase64(FileUtil.getSaveFile(getApplicationContext()).getAbsolutePath());
            if (!TextUtils.isEmpty(contentType)) {
                if ("IDCardFront".equals(contentType)) {
                    HandBrushHttpEngine.getInstance().camera_idcard(this, userData.getSaruNum(), idCardString);
                }
        }
        }
        // This is a separate if, not an else-if, but the request codes differ, so only one of the
        // three branches can match.
        if (requestCode == REQUEST_CODE_BANKCARD && resultCode == RESULT_OK && data != null) {
            bankCardString = HandBrushImageUtil.imageToBase64(FileUtil.getSaveFile(getApplicationContext()).getAbsolutePath());
            // The bank-card recognition result comes back as API id 83, which fills the card
            // number field.
            HandBrushHttpEngine.getInstance().camera_card(this, userData.getSaruNum(), bankCardString);
        }
    }
    /**
     * Both Base64 fields are filled only in onActivityResult; only idCardString is read back, by
     * the API 82 callback.
     */
    private String idCardString;////身份证图片Base64
    private String bankCardString;////银行卡图片Base64
}
