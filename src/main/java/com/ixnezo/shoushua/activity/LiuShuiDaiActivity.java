/*
 * A loan application screen that runs as a chain of sections shown one at a time. The user first
 * enters an amount and picks one shijian value, and lijidaikuan sends them. A successful reply
 * opens the personal-info section, whose checks open the bank section, whose checks open the photo
 * and submit section. Photos are taken through one shared UtilGetHeadImage, and photoSlot tells
 * onActivityResult which path field to fill. Submit turns the photo paths into Base64 and calls
 * loan with every saved field plus the order number from the first reply. All server replies
 * arrive in onReceivedData, split by apiId.
 */
package com.ixnezo.shoushua.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.DebugFlag;
import com.gokuai.library.util.UtilDialog;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.adapter.BankAdapter;
import com.ixnezo.shoushua.data.BankEntity;
import com.ixnezo.shoushua.data.LijiDaikuan;
import com.ixnezo.shoushua.data.ResponseResult;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.HandBrushImageUtil;
import com.ixnezo.shoushua.utils.HandBrushUtil;
import com.ixnezo.shoushua.utils.UtilGetHeadImage;

import java.io.File;
import java.util.List;

/**
 * 流贷页面
 */
public class LiuShuiDaiActivity extends BaseActionBarActivity implements View.OnClickListener, HttpEngine.DataListener {
    /**
     * These form values are copied from their EditTexts only when a step's next button passes its
     * checks. The submit step reads these fields, not the views, so text changed after a step was
     * passed is not sent.
     */
    private String name;
    /**
     * The listener in onCreate keeps this in step with genderRg; it stays 男 if the selection never
     * changes.
     */
    private String gender = "男";
    private String phone;
    private String age;
    private String company;
    private String salary;
    private String company_phone;
    private String adress;
    private String urgent;
    private String urgent_phone;
    private String id1ImageString;//身份照片页初始化
    /**
     * id1ImageString1 to id1ImageString4 hold the Base64 text of photos 1 to 4, one for each path
     * field. They are filled only on submit, just before the loan request.
     */
    private String id1ImageString1;
    private String id1ImageString2;
    private String id1ImageString3;
    private String id1ImageString4;
    /**
     * Receives the bank adapter once the bank list arrives; the bank is picked through the dialog
     * opened from bank_tv.
     */
    private Spinner bankSpinners;
    private TextView bank_tv;
    /**
     * Null until the bank list reply arrives. The dialog row position indexes this list directly.
     */
    private List<BankEntity> banks;
    private String bankname;
    private String bankcardname;
    private String banknum;
    private String id2ImageString;//身份照片页正面
    private String id3ImageString;//身份照片页背面
    /**
     * File path of photo 4. Unlike photos 1 to 3, submit does not require it.
     */
    private String id4ImageString;
    /**
     * "0" means nothing picked yet, and the apply step refuses while it holds that value. The
     * three term buttons set it to "2", "15" or "30".
     */
    private String shijian = "0";// 默认提交的期限
    /**
     * Set from the first step's reply. The final loan request reads its order number, so submit
     * depends on that step having succeeded.
     */
    private LijiDaikuan lijiDaikuan;
    /**
     * Taken from the engine in onCreate; its getSaruNum value goes into both the apply request and
     * the loan request.
     */
    private UserData userData;//用户信息

    private RadioGroup genderRg;//性别选择
    private RadioButton nan;
    private RadioButton nv;
    private Button shijian_2;
    private Button shijian_15;
    private Button shijian_30;
    private Button btn_shenqing;
    private Button btn_next_ziliao;
    private Button btn_next_bank;
    private Button btn_submit;

    //输入的个人信息
    private EditText ed_money;
    private EditText ed_infoname;
    private EditText ed_infophone;
    private EditText ed_infoage;
    private EditText ed_infocompany;
    private EditText ed_infosalary;
    private EditText ed_infocompany_phone;
    private EditText ed_infoadress;
    private EditText ed_infourgent;
    private EditText ed_infourgent_phone;
    private EditText ed_bankname;
    private EditText ed_bankcardname;
    private EditText ed_banknum;

    private ImageView mIV_Id1 = null;
    private ImageView mIV_Id2 = null;
    private ImageView mIV_Id3 = null;
    private ImageView mIV_Id4 = null;

    private LinearLayout shenqing_ll;//第一个页面申请按钮
    private LinearLayout next_ziliao_ll;//申请提交成功下一步按钮提交资料
    private LinearLayout next_bank_ll;//资料填写完成下一步填写银行卡信息
    /**
     * Last section, holding the photos and the submit button; it becomes visible only after the
     * bank step passes its checks.
     */
    private LinearLayout submit_ll;

    /**
     * One helper serves all four photo slots. setmIB_HeadImg re-points it at the right ImageView
     * before each capture.
     */
    private UtilGetHeadImage mUtilGetHeadImage;
    private ImageView clickImage = null;
    /**
     * Holds 1 to 4 once a photo is started. While it is 0, no case in onActivityResult matches and
     * a returned path is dropped.
     */
    private int photoSlot = 0;

    /**
     * Built together with banks when the bank list arrives, and shared by the spinner and the bank
     * dialog.
     */
    private BankAdapter adapter;

    /**
     * Request code for the confirmation screen shown before photo 3. onActivityResult tests it
     * first and hands every other code to the capture helper.
     */
    private final int CONFIRM_TAKE_PHOTO = 2;

    private EditText mET_BankInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews runs before the account check, so the bank-list request is already sent even
        // if the check then closes the screen.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liu_shui_dai);
        initViews();

        genderRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.daikuan_nan:
                        gender = "男";
                        break;
                    case R.id.daikuan_nv:
                        gender = "女";
                        break;
                }
            }
        });

        // The account check runs before any saved state is restored. On failure the activity
        // finishes and returns, so no previews are rebuilt.
        userData = HandBrushHttpEngine.getInstance().getUserData();
        if (!HandBrushUtil.checkAccountSign(this, userData)) {
            finish();
            return;
        }

        //横竖屏切换时会回调oncreate函数，所以要做保存数据处理
        if (savedInstanceState != null) {
            // Only paths are kept in the bundle. Each non-empty path is decoded back into a bitmap
            // so its preview reappears after recreation.
            id1ImageString = savedInstanceState.getString("id1ImageString");
            if (!TextUtils.isEmpty(id1ImageString)) {
                Bitmap bitmap = HandBrushImageUtil.getImageByteArray(id1ImageString);
                mIV_Id1.setImageBitmap(bitmap);
            }
            id2ImageString = savedInstanceState.getString("id2ImageString");
            if (!TextUtils.isEmpty(id2ImageString)) {
                Bitmap bitmap = HandBrushImageUtil.getImageByteArray(id2ImageString);
                mIV_Id2.setImageBitmap(bitmap);
            }
            id3ImageString = savedInstanceState.getString("id3ImageString");
            if (!TextUtils.isEmpty(id3ImageString)) {
                Bitmap bitmap = HandBrushImageUtil.getImageByteArray(id3ImageString);
                mIV_Id3.setImageBitmap(bitmap);
            }
            id4ImageString = savedInstanceState.getString("id4ImageString");
            if (!TextUtils.isEmpty(id4ImageString)) {
                Bitmap bitmap = HandBrushImageUtil.getImageByteArray(id4ImageString);
                mIV_Id4.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Looks up every view and registers this activity as click listener for the step buttons, the
     * term buttons, bank_tv and the four photo views. It also starts the bank-list request with
     * this activity as listener, so the reply comes back through onReceivedData.
     */
    private void initViews() {
        setTitle("贷款");
        getSupportActionBar().show();
        // Sent on every creation, including after rotation, so the bank list and adapter are
        // rebuilt each time.
        HandBrushHttpEngine.getInstance().getBanks(this);
        bankSpinners = (Spinner) findViewById(R.id.banks_sp);
        bank_tv = (TextView) findViewById(R.id.bank_tv);
        shenqing_ll = (LinearLayout) findViewById(R.id.shenqing_ll);
        next_ziliao_ll = (LinearLayout) findViewById(R.id.ziliao_next_ll);
        next_bank_ll = (LinearLayout) findViewById(R.id.yinhang_next_ll);
        submit_ll = (LinearLayout) findViewById(R.id.daikuan_submit_ll);
        genderRg = (RadioGroup) findViewById(R.id.daikuan_xingbie);
        nan = (RadioButton) findViewById(R.id.daikuan_nan);
        nv = (RadioButton) findViewById(R.id.daikuan_nv);
        shijian_2 = (Button) findViewById(R.id.daikuan_shijian_2);
        shijian_15 = (Button) findViewById(R.id.daikuan_shijian_15);
        shijian_30 = (Button) findViewById(R.id.daikuan_shijian_30);
        btn_shenqing = (Button) findViewById(R.id.daikuan_shenqing);
        btn_next_ziliao = (Button) findViewById(R.id.daikuan_next);
        btn_next_bank = (Button) findViewById(R.id.daikuan_bank_next);
        btn_submit = (Button) findViewById(R.id.daikuan_submit);

        ed_money = (EditText) findViewById(R.id.daikuan_money);
        ed_infoname = (EditText) findViewById(R.id.daikuan_name);
        ed_infophone = (EditText) findViewById(R.id.daikuan_phone);
        ed_infoage = (EditText) findViewById(R.id.daikuan_age);
        ed_infoadress = (EditText) findViewById(R.id.daikuan_adress);
        ed_infocompany = (EditText) findViewById(R.id.daikuan_company);
        ed_infocompany_phone = (EditText) findViewById(R.id.daikuan_company_phone);
        ed_infosalary = (EditText) findViewById(R.id.daikuan_salary);
        ed_infourgent = (EditText) findViewById(R.id.daikuan_urgent);
        ed_infourgent_phone = (EditText) findViewById(R.id.daikuan_urgent_phone);

        ed_bankname = (EditText) findViewById(R.id.daikuan_name1);
        ed_bankcardname = (EditText) findViewById(R.id.daikuan_bank);
        ed_banknum = (EditText) findViewById(R.id.daikuan_bank_num);

        mIV_Id1 = (ImageView) findViewById(R.id.daikuan_paizhao1);
        mIV_Id2 = (ImageView) findViewById(R.id.daikuan_paizhao2);
        mIV_Id3 = (ImageView) findViewById(R.id.daikuan_paizhao3);
        mIV_Id4 = (ImageView) findViewById(R.id.daikuan_paizhao4);

        btn_shenqing.setOnClickListener(this);
        btn_next_ziliao.setOnClickListener(this);
        btn_next_bank.setOnClickListener(this);
        btn_submit.setOnClickListener(this);
        shijian_2.setOnClickListener(this);
        shijian_15.setOnClickListener(this);
        shijian_30.setOnClickListener(this);
        bank_tv.setOnClickListener(this);

        // The helper starts out aimed at photo 1's view; each photo click points it at its own
        // view before capturing.
        mUtilGetHeadImage = new UtilGetHeadImage(this, mIV_Id1);
        mIV_Id1.setOnClickListener(this);
        mIV_Id2.setOnClickListener(this);
        mIV_Id3.setOnClickListener(this);
        mIV_Id4.setOnClickListener(this);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves only the four photo paths, under the same keys onCreate reads back. Other typed
        // values and which section is visible are not put in the bundle.
        super.onSaveInstanceState(outState);
        outState.putString("id1ImageString", id1ImageString);
        outState.putString("id2ImageString", id2ImageString);
        outState.putString("id3ImageString", id3ImageString);
        outState.putString("id4ImageString", id4ImageString);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Rebuilds the helper with no target view if it is missing; each photo case sets the
        // target before use.
        if (mUtilGetHeadImage == null) {
            mUtilGetHeadImage = new UtilGetHeadImage(this, null);
        }
        switch (v.getId()) {
            case R.id.bank_tv:
                // The dialog lists banks through the same adapter as the spinner. The chosen row's
                // head office name is written into ed_bankcardname, which the bank step later
                // reads and checks.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                //单选列表框
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position from the dialog indexes banks directly, which works because
                        // banks and adapter are built from the same list in onReceivedData.
                        BankEntity entity = banks.get(which);
                        ed_bankcardname.setText(entity.getBankHeadOfficeName());
                    }
                });
                builder.setCancelable(true);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                break;
            // The three term buttons act as a single choice. Each one stores its value in shijian,
            // highlights itself and turns the other two white, so only the last button pressed is
            // highlighted.
            case R.id.daikuan_shijian_2:
                shijian = "2";
                shijian_2.setBackgroundColor(Color.parseColor("#4880a1"));
                shijian_15.setBackgroundColor(Color.WHITE);
                shijian_30.setBackgroundColor(Color.WHITE);
                break;
            case R.id.daikuan_shijian_15:
                shijian = "15";
                shijian_15.setBackgroundColor(Color.parseColor("#4880a1"));
                shijian_2.setBackgroundColor(Color.WHITE);
                shijian_30.setBackgroundColor(Color.WHITE);
                break;
            case R.id.daikuan_shijian_30:
                shijian = "30";
                shijian_2.setBackgroundColor(Color.WHITE);
                shijian_15.setBackgroundColor(Color.WHITE);
                shijian_30.setBackgroundColor(Color.parseColor("#4880a1"));
                break;
            // Step one checks only that money is not empty and that a term was picked. The section
            // change waits for the server reply, so a rejected request leaves the user here.
            case R.id.daikuan_shenqing:
                String money = ed_money.getText().toString();
                if (TextUtils.isEmpty(money)) {
                    UtilDialog.showNormalToast("金额错误");
                    return;
                }
                if (shijian.equals("0")){
                    UtilDialog.showNormalToast("请选择期限");
                    return;
                };
                HandBrushHttpEngine.getInstance().lijidaikuan(this, userData.getSaruNum(), money,
                        shijian);
                break;
            case R.id.daikuan_next:
                // Fields are read and checked one by one in a fixed order. For example, with name
                // filled and phone empty, only the phone toast shows and age is never read, so
                // later fields keep their old values.
                name = ed_infoname.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    UtilDialog.showNormalToast("姓名不可为空！");
                    return;
                }
                phone = ed_infophone.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    UtilDialog.showNormalToast("手机号不可为空！");
                    return;
                }
                age = ed_infoage.getText().toString();
                if (TextUtils.isEmpty(age)) {
                    UtilDialog.showNormalToast("年龄不可为空！");
                    return;
                }
                company = ed_infocompany.getText().toString();
                if (TextUtils.isEmpty(company)) {
                    UtilDialog.showNormalToast("工作单位不可为空！");
                    return;
                }
                adress = ed_infoadress.getText().toString();
                if (TextUtils.isEmpty(adress)) {
                    UtilDialog.showNormalToast("地址不可为空！");
                    return;
                }
                salary = ed_infosalary.getText().toString();
                if (TextUtils.isEmpty(salary)) {
                    UtilDialog.showNormalToast("月薪不可为空！");
                    return;
                }
                company_phone = ed_infocompany_phone.getText().toString();
                if (TextUtils.isEmpty(company_phone)) {
                    UtilDialog.showNormalToast("单位电话不可为空！");
                    return;
                }
                urgent = ed_infourgent.getText().toString();
                if (TextUtils.isEmpty(urgent)) {
                    UtilDialog.showNormalToast("紧急联系人不可为空！");
                    return;
                }
                urgent_phone = ed_infourgent_phone.getText().toString();
                if (TextUtils.isEmpty(urgent_phone)) {
                    UtilDialog.showNormalToast("紧急联系人电话不可为空！");
                    return;
                } else {
                    // Reached only when all nine fields are non-empty; the info section is hidden
                    // and the bank section shown.
                    next_ziliao_ll.setVisibility(View.GONE);
                    next_bank_ll.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.daikuan_bank_next:
                // Same pattern as the info step: three fields checked in order, then the bank
                // section is swapped for the submit section.
                bankname = ed_bankname.getText().toString();
                if (TextUtils.isEmpty(bankname)) {
                    UtilDialog.showNormalToast("姓名不可为空！");
                    return;
                }
                bankcardname = ed_bankcardname.getText().toString();
                if (TextUtils.isEmpty(bankcardname)) {
                    UtilDialog.showNormalToast("银行不可为空！");
                    return;
                }
                banknum = ed_banknum.getText().toString();
                if (TextUtils.isEmpty(banknum)) {
                    UtilDialog.showNormalToast("卡号不可为空！");
                    return;
                } else {
                    next_bank_ll.setVisibility(View.GONE);
                    submit_ll.setVisibility(View.VISIBLE);
                }
                break;
            // photoSlot records which photo slot the next camera result belongs to. onActivityResult
            // reads it to decide which path field to set.
            case R.id.daikuan_paizhao1:
                photoSlot = 1;
                mUtilGetHeadImage.setmIB_HeadImg(mIV_Id1);
                mUtilGetHeadImage.captureImageInitialization();
                break;
            case R.id.daikuan_paizhao2:
                photoSlot = 2;
                mUtilGetHeadImage.setmIB_HeadImg(mIV_Id2);
                mUtilGetHeadImage.captureImageInitialization();
                break;
            // Photo 3 first goes through a confirmation screen. photoSlot is set to 3 only after that
            // screen returns RESULT_OK, in onActivityResult.
            case R.id.daikuan_paizhao3:
                // 先显示拍照提示页，确认后再拍照
                Intent intent = new Intent(LiuShuiDaiActivity.this,
                        com.ixnezo.shoushua.activity.ToastTakePhotoActivity.class);
                startActivityForResult(intent, CONFIRM_TAKE_PHOTO);
                break;
            case R.id.daikuan_paizhao4:
                photoSlot = 4;
                mUtilGetHeadImage.setmIB_HeadImg(mIV_Id4);
                mUtilGetHeadImage.captureImageInitialization();
                break;
            case R.id.daikuan_submit:
                // Photos 1 to 3 are required and checked in that order, so only the first missing
                // one is reported; photo 4 is not checked.
                if (TextUtils.isEmpty(id1ImageString)) {
                    UtilDialog.showNormalToast("审核照片1不可为空！");
                    return;
                } else if (TextUtils.isEmpty(id2ImageString)) {
                    UtilDialog.showNormalToast("审核照片2不可为空！");
                    return;
                } else if (TextUtils.isEmpty(id3ImageString)) {
                    UtilDialog.showNormalToast("审核照片3不可为空！");
                    return;
                } else {
                    // All four paths are converted to Base64 only now, so the bundle and memory
                    // hold paths until the user submits.
                    id1ImageString1 = HandBrushImageUtil.imageToBase64(id1ImageString);
                    id1ImageString2 = HandBrushImageUtil.imageToBase64(id2ImageString);
                    id1ImageString3 = HandBrushImageUtil.imageToBase64(id3ImageString);
                    id1ImageString4 = HandBrushImageUtil.imageToBase64(id4ImageString);

                    // The order number comes from lijiDaikuan, set by the step-one reply. Name,
                    // phone and the other values are the fields saved when earlier steps passed.
                    HandBrushHttpEngine.getInstance().loan(this, phone, name, gender, userData.getSaruNum(),
                            age, company, company_phone, salary, lijiDaikuan.getOrderNum(), adress, urgent,
                            urgent_phone, bankname, bankcardname, banknum, id1ImageString1, id1ImageString2,
                            id1ImageString3, id1ImageString4);
                }
                break;
        }

    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        UtilDialog.dismissLoadingDialog(this);
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog();
        } else if (apiId == 5) {
            if (object != null) {
                // Unchecked cast of the reply to a bank list. The list and its new adapter are
                // stored together so dialog positions line up with banks.
                banks = (List<BankEntity>) object;
                adapter = new BankAdapter(this, banks);
                bankSpinners.setAdapter(adapter);
            } else {
                UtilDialog.showNormalToast("连接服务器失败！");
            }
        } else if (apiId == 43) {
            if (object != null) {
                lijiDaikuan = (LijiDaikuan) object;
                // A result code of 0 hides the apply section and opens the info section. Any other
                // code shows the server's message and leaves the user on step one with the amount
                // still filled in.
                if (lijiDaikuan.getResultCode() == 0) {
                    shenqing_ll.setVisibility(View.GONE);
                    next_ziliao_ll.setVisibility(View.VISIBLE);
                } else {
                    UtilDialog.showNormalToast(lijiDaikuan.getMessage());
                }
            } else {
                UtilDialog.showNormalToast(com.gokuai.library.R.string.tip_connect_server_failed);
            }
        } else if (apiId == 30) {
            if (object != null) {
                ResponseResult data = (ResponseResult) object;
                // On success a toast is shown and the screen closes. On failure it stays open with
                // every input intact, so submit can be pressed again.
                if (data.getResultCode() == 0) {
                    UtilDialog.showNormalToast("贷款申请已提交");
                    finish();
                } else {
                    UtilDialog.showNormalToast(data.getMessage());
                }
            } else {
                UtilDialog.showNormalToast(com.gokuai.library.R.string.tip_connect_server_failed);
            }
        }
    }

    @Override
    public void onRequestStart(int apiId) {
        // Shown at the start of each request; onRequestEnd and onReceivedData both dismiss it.
        UtilDialog.showDialogLoading(this, "等待中...", null, false);
    }

    @Override
    public void onRequestEnd(int apiId) {
        UtilDialog.dismissLoadingDialog(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (CONFIRM_TAKE_PHOTO == requestCode && RESULT_OK == resultCode && data != null) {
            photoSlot = 3;
            mUtilGetHeadImage.setmIB_HeadImg(mIV_Id3);
            mUtilGetHeadImage.captureImageInitialization();
        } else {
            String photoPath = mUtilGetHeadImage.teamDealActivityResult(requestCode, resultCode, data);
            if (!TextUtils.isEmpty(photoPath)) {
                File image = new File(photoPath);
                if (image.exists()) {
                    // photoSlot is never reset, so it keeps naming the last slot started. For
                    // example, after tapping photo 2, an existing file path goes into
                    // id2ImageString.
                    switch (photoSlot) {
                        case 1:
                            id1ImageString = photoPath;
                            if (!TextUtils.isEmpty(id1ImageString)) {
                                DebugFlag.logBugTracer("照片1已经填充！");
                            }
                            break;
                        case 2:
                            id2ImageString = photoPath;
                            if (!TextUtils.isEmpty(id2ImageString)) {
                                DebugFlag.logBugTracer("照片2已经填充！");
                            }
                            break;
                        case 3:
                            id3ImageString = photoPath;
                            if (!TextUtils.isEmpty(id3ImageString)) {
                                DebugFlag.logBugTracer("照片3已经填充！");
                            }
                            break;
                        case 4:
                            id4ImageString = photoPath;
                            if (!TextUtils.isEmpty(id4ImageString)) {
                                DebugFlag.logBugTracer("照片4已经填充！");
                            }
                            break;
                    }
                }
            }
        }
    }
}
