/*
 * Shows a VIP subscription screen with three plan cards (one, six and twelve months), an
 * auto-advancing pager of six tip pages, and a footer holding two link spans. onCreate registers
 * with EventBus, builds the views and then the pager, and fills prices from the SkuDetails the
 * billing helper holds. Tapping a card stores its product id and request code and restyles all
 * cards. Submit passes the stored product id to the billing helper. A PurchaseDoneEvent arriving
 * on the main thread shows the outcome in a dialog and, on success, closes the screen with a
 * pop-down animation.
 */
package com.galdenix.bbwoo.presentation.activity;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.SkuDetails;
import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.event.PurchaseDoneEvent;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.image.ImageLoaderHelper;
import com.galdenix.bbwoo.presentation.image.PhotoUtil;
import com.galdenix.bbwoo.presentation.ui.CircleIndicator;
import com.galdenix.bbwoo.presentation.ui.FontTextView;
import com.galdenix.bbwoo.presentation.ui.SimpleViewPager;
import com.galdenix.bbwoo.presentation.ui.dialog.DialogFactory;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the click listener for the five views wired in initView (three cards, close and
 * submit), and onClick dispatches on the view id.
 */
public class VipUpgradeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes paired with each plan in onClick and kept in curSubRequestId, so the product
     * id and its code always change together.
     */
    public static final int REQ_SUB_SIX_MONTH = 8001;
    public static final int REQ_SUB_ONE_YEAR = 8002;
    public static final int REQ_SUB_ONE_MONTH = 8003;
    private static final String TAG = "VipUpgrade";
    /**
     * Milliseconds a tip page stays shown before the task posted in onPageSelected advances the
     * pager.
     */
    private static final long SCROLL_DELAY = 7000;
    private SimpleViewPager mViewPager;
    /**
     * The six tip pages, inflated once; the adapter returns these same View instances by position
     * instead of inflating per call, and its count is this list's size.
     */
    private List<View> mViews = new ArrayList<>();
    private CircleIndicator mIndicator;
    /**
     * Index of the shown tip page, seeded from the launching Intent's "index" extra, updated on
     * each selection and advanced by the auto-scroll task.
     */
    private int curGuideIndex = 0;

    private View sixMonthPurchaseView;
    private View oneYearPurchaseView;
    private View oneMonthPurchaseView;

    private FontTextView sixMonthTitleView;
    private FontTextView oneYearTitleView;
    private FontTextView oneMonthTitleView;

    private FontTextView sixMonthPriceView;
    private FontTextView oneYearPriceView;
    private FontTextView oneMonthPriceView;

    private TextView sixMonthOrgPriceView;
    private TextView oneYearOrgPriceView;
    private TextView oneMonthOrgPriceView;

    private FontTextView sixMonthSaveView;
    private FontTextView oneYearSaveView;
    private FontTextView oneMonthSaveView;

    private View bottomTipFrame;
    /**
     * Starts on the six-month product with its matching request code, so submit works before any
     * card is tapped; renderProductView, onClick and loadInventory all compare against these exact
     * id literals.
     */
    private String selectedProductId = "bbwoo_vip_6";
    private int curSubRequestId = REQ_SUB_SIX_MONTH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtil.showFullScreenWithTransparentStatusBar(this);
        ViewUtil.setNavigationBarColor(this, Color.parseColor("#3D3D3D"));
        setContentView(R.layout.dg_vip_upgrade);
        // EventBus throws if the same subscriber registers twice, hence the check; onDestroy
        // unregisters behind the same guard.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // initView must run before loadInventory, which writes into the price views it looks up;
        // until then those fields are null.
        initView();
        initViewPager();
        loadInventory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity, and the override right after replaces the
        // default exit transition with the pop-down animation.
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_empty, R.anim.pop_down);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPurchaseDone(PurchaseDoneEvent event) {
        // On success the text comes from resources and OK closes the screen through onBackPressed;
        // on failure the event's own message is shown and OK only dismisses.
        DialogFactory.showAlertDialog(this, event.isSuccess ? getString(R.string.vip_upgrade_success) : event.message, R.string.ok, (dialog, which) -> {
            if (event.isSuccess) {
                onBackPressed();
            }
        }, 0, null);
    }

    /**
     * All lookups must come before renderProductView and renderBottomTip, because those touch
     * every card view and the bottom tip frame.
     */
    private void initView() {
        sixMonthPurchaseView = findViewById(R.id.vip_upgrade_6_month);
        sixMonthPurchaseView.setOnClickListener(this);
        oneYearPurchaseView = findViewById(R.id.vip_upgrade_12_month);
        oneYearPurchaseView.setOnClickListener(this);
        oneMonthPurchaseView = findViewById(R.id.vip_upgrade_1_month);
        oneMonthPurchaseView.setOnClickListener(this);


        oneYearTitleView = findViewById(R.id.vip_upgrade_12_month_title);
        oneYearPriceView = findViewById(R.id.vip_upgrade_12_month_price);
        oneYearOrgPriceView = findViewById(R.id.vip_upgrade_12_month_org_price);
        // The original price on each card is drawn struck through.
        oneYearOrgPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        oneYearSaveView = findViewById(R.id.vip_upgrade_12_month_save);
        sixMonthTitleView = findViewById(R.id.vip_upgrade_6_month_title);
        sixMonthPriceView = findViewById(R.id.vip_upgrade_6_month_price);
        sixMonthOrgPriceView = findViewById(R.id.vip_upgrade_6_month_org_price);
        sixMonthOrgPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        sixMonthSaveView = findViewById(R.id.vip_upgrade_6_month_save);
        oneMonthTitleView = findViewById(R.id.vip_upgrade_1_month_title);
        oneMonthPriceView = findViewById(R.id.vip_upgrade_1_month_price);
        oneMonthOrgPriceView = findViewById(R.id.vip_upgrade_1_month_org_price);
        oneMonthOrgPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        oneMonthSaveView = findViewById(R.id.vip_upgrade_1_month_save);
        bottomTipFrame = findViewById(R.id.vip_upgrade_bottom_tip);

        ImageView avatarView = findViewById(R.id.vip_upgrade_top_avatar);
        ImageLoaderHelper.showCircleImage(this, PhotoUtil.getOwnAvatar(), avatarView, R.drawable.vip_sample);
        findViewById(R.id.vip_upgrade_close).setOnClickListener(this);
        findViewById(R.id.vip_upgrade_submit).setOnClickListener(this);
        renderProductView();
        renderBottomTip();
    }

    /**
     * Builds the tip carousel: six pages inflated once, a PagerAdapter serving them by position,
     * and a listener that auto-advances after SCROLL_DELAY and stops when the user drags.
     */
    private void initViewPager() {
        mViewPager = findViewById(R.id.vip_upgrade_viewpager);
        mViewPager.setViewPagerScrollerDuraTion(300);
        // With six pages, a limit of five keeps every page in range of any current page, so all
        // stay attached and each shared View is added to the container only once.
        mViewPager.setOffscreenPageLimit(5);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent, so the root layout_ attributes of these layouts are not applied
        // here.
        mViews.add(inflater.inflate(R.layout.l_vip_upgrade_tip_stand, null));
        mViews.add(inflater.inflate(R.layout.l_vip_upgrade_tip1, null));
        mViews.add(inflater.inflate(R.layout.l_vip_upgrade_tip2, null));
        mViews.add(inflater.inflate(R.layout.l_vip_upgrade_tip3, null));
        mViews.add(inflater.inflate(R.layout.l_vip_upgrade_tip4, null));
        mViews.add(inflater.inflate(R.layout.l_vip_upgrade_tip5, null));
        PagerAdapter adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return mViews.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Returns the View itself as the page key, which is why isViewFromObject compares
                // by identity.
                View view = mViews.get(position);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                View view = mViews.get(position);
                container.removeView(view);
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }
        };
        // Starting page from the Intent extra, defaulting to 0; ViewPager clamps an out-of-range
        // value to the first or last page.
        curGuideIndex = getIntent().getIntExtra("index", 0);
        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(curGuideIndex);
        mIndicator = findViewById(R.id.vip_upgrade_indicator);
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Holds the most recently posted auto-advance Runnable so a drag can cancel it.
            private Runnable turnAroundTask;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // Every selection, manual or automatic, posts a fresh advance task SCROLL_DELAY
                // later, which keeps the carousel cycling.
                curGuideIndex = position;
                // auto-advance to the next page after a delay
                turnAroundTask = () -> {
                    // Wraps around: with six pages, index 5 becomes (5 + 1) % 6 = 0, so the pager
                    // returns to the first page.
                    curGuideIndex = (curGuideIndex + 1) % mViews.size();
                    mViewPager.setCurrentItem(curGuideIndex, true);
                };
                mViewPager.postDelayed(turnAroundTask, SCROLL_DELAY);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // A drag cancels the pending advance; the next page selection after the drag posts
                // a new one.
                if (state == ViewPager.SCROLL_STATE_DRAGGING && turnAroundTask != null) {
                    mViewPager.removeCallbacks(turnAroundTask);
                    turnAroundTask = null;
                }
            }
        });
        mIndicator.setViewPager(mViewPager);
    }

    @Override
    public void onClick(View v) {
        // Card taps update the selection and request code together and restyle the cards; close
        // goes through onBackPressed to get the exit animation; submit buys whatever is selected
        // now.
        switch (v.getId()) {
            case R.id.vip_upgrade_12_month:
                selectedProductId = "bbwoo_vip_12";
                curSubRequestId = REQ_SUB_ONE_YEAR;
                renderProductView();
                break;
            case R.id.vip_upgrade_6_month:
                selectedProductId = "bbwoo_vip_6";
                curSubRequestId = REQ_SUB_SIX_MONTH;
                renderProductView();
                break;
            case R.id.vip_upgrade_1_month:
                selectedProductId = "bbwoo_vip_1";
                curSubRequestId = REQ_SUB_ONE_MONTH;
                renderProductView();
                break;
            case R.id.vip_upgrade_close:
                onBackPressed();
                break;
            case R.id.vip_upgrade_submit:
                subscribe(selectedProductId, curSubRequestId);
                break;
        }
    }

    /**
     * Restyles all three cards from selectedProductId. The matching card gets the selected border,
     * dark title and price, and a white, size-17 bold save label on the red border drawable; the
     * others get white backgrounds, gray text and a size-14 normal save label in the price color.
     * An id matching none leaves all three unselected.
     */
    private void renderProductView() {
        sixMonthPurchaseView.setBackgroundResource(selectedProductId.equals("bbwoo_vip_6") ? R.drawable.layout_border_vip_sel : R.color.white);
        oneYearPurchaseView.setBackgroundResource(selectedProductId.equals("bbwoo_vip_12") ? R.drawable.layout_border_vip_sel : R.color.white);
        oneMonthPurchaseView.setBackgroundResource(selectedProductId.equals("bbwoo_vip_1") ? R.drawable.layout_border_vip_sel : R.color.white);

        oneYearTitleView.setTextColor(getResources().getColor(selectedProductId.equals("bbwoo_vip_12") ? R.color.black_222222 : R.color.gray_666666));
        oneYearPriceView.setTextColor(getResources().getColor(selectedProductId.equals("bbwoo_vip_12") ? R.color.black_222222 : R.color.gray_666666));
        oneYearSaveView.setTextColor(getResources().getColor(selectedProductId.equals("bbwoo_vip_12") ? R.color.white : R.color.price));
        oneYearSaveView.setTextSize(selectedProductId.equals("bbwoo_vip_12") ? 17 : 14);
        oneYearSaveView.setCustomFont(selectedProductId.equals("bbwoo_vip_12") ? "bustr_bold" : "bustr_normal");
        oneYearSaveView.setBackgroundResource(selectedProductId.equals("bbwoo_vip_12") ? R.drawable.layout_border_red_hc : R.color.white);

        sixMonthTitleView.setTextColor(getResources().getColor(selectedProductId.equals("bbwoo_vip_6") ? R.color.black_222222 : R.color.gray_666666));
        sixMonthPriceView.setTextColor(getResources().getColor(selectedProductId.equals("bbwoo_vip_6") ? R.color.black_222222 : R.color.gray_666666));
        sixMonthSaveView.setTextColor(getResources().getColor(selectedProductId.equals("bbwoo_vip_6") ? R.color.white : R.color.price));
        sixMonthSaveView.setTextSize(selectedProductId.equals("bbwoo_vip_6") ? 17 : 14);
        sixMonthSaveView.setCustomFont(selectedProductId.equals("bbwoo_vip_6") ? "bustr_bold" : "bustr_normal");
        sixMonthSaveView.setBackgroundResource(selectedProductId.equals("bbwoo_vip_6") ? R.drawable.layout_border_red_hc : R.color.white);

        oneMonthTitleView.setTextColor(getResources().getColor(selectedProductId.equals("bbwoo_vip_1") ? R.color.black_222222 : R.color.gray_666666));
        oneMonthPriceView.setTextColor(getResources().getColor(selectedProductId.equals("bbwoo_vip_1") ? R.color.black_222222 : R.color.gray_666666));
        oneMonthSaveView.setTextColor(getResources().getColor(selectedProductId.equals("bbwoo_vip_1") ? R.color.white : R.color.price));
        oneMonthSaveView.setTextSize(selectedProductId.equals("bbwoo_vip_1") ? 17 : 14);
        oneMonthSaveView.setCustomFont(selectedProductId.equals("bbwoo_vip_1") ? "bustr_bold" : "bustr_normal");
        oneMonthSaveView.setBackgroundResource(selectedProductId.equals("bbwoo_vip_1") ? R.drawable.layout_border_red_hc : R.color.white);
    }

    /**
     * Turns two fixed character ranges of the billing_tip string, 34 to 51 and 56 to 70, into
     * underlined, bold, gray links. These offsets are positions in that text, so every translation
     * must place the linked words there and be at least 70 characters long, or setSpan throws.
     */
    private void renderBottomTip() {
        String tipFmt = getResources().getString(R.string.billing_tip);
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder(tipFmt);
        spanBuilder.setSpan(new URLSpan("http://www.legal-pages.example/terms.html"), 34, 51, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanBuilder.setSpan(new UnderlineSpan(), 34, 51, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanBuilder.setSpan(new StyleSpan(Typeface.BOLD), 34, 51, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 34, 51, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanBuilder.setSpan(new URLSpan("http://www.legal-pages.example/policy.html"), 56, 70, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanBuilder.setSpan(new UnderlineSpan(), 56, 70, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanBuilder.setSpan(new StyleSpan(Typeface.BOLD), 56, 70, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 56, 70, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView subTextTv = findViewById(R.id.vip_upgrade_tip2);
        subTextTv.setText(spanBuilder);
        // LinkMovementMethod makes the URLSpans respond to taps; without it they would only
        // render.
        subTextTv.setMovementMethod(LinkMovementMethod.getInstance());
        // Posted so adjustBottomView runs after layout, when the frames have measured heights
        // instead of zero.
        bottomTipFrame.post(this::adjustBottomView);
    }

    /**
     * Caps the bottom tip frame at half the screen height left after the status bar and main
     * frame. Example: screen 2000, status bar 80, main frame 1400 gives (2000 - 80 - 1400) / 2 =
     * 260, so a 300-pixel tip frame shrinks to 260 while a 200-pixel one is left alone.
     */
    private void adjustBottomView() {
        View mainFrame = findViewById(R.id.vip_upgrade_main_fr);
        int availableHeight = (ViewUtil.getScreenHeight(this) - ViewUtil.getStatusBarHeight(this) - mainFrame.getHeight()) / 2;
        if (bottomTipFrame.getHeight() > availableHeight) {
            ViewGroup.LayoutParams layoutParams = bottomTipFrame.getLayoutParams();
            layoutParams.height = availableHeight;
            bottomTipFrame.setLayoutParams(layoutParams);
        }
    }

    /**
     * Reads the SkuDetails the billing helper already holds and does not request them here. If
     * CommonLib.empty reports no details, the layout's default price texts stay. Unknown SKUs are
     * skipped, and a plan missing from the list keeps its default text.
     */
    private void loadInventory() {
        List<SkuDetails> detailsList = BBWooApp.getBillingHelper().getSkuDetails();
        if (!CommonLib.empty(detailsList)) {
            for (SkuDetails skuDetails : detailsList) {
                // the original price is only shown for US dollar prices
                switch (skuDetails.getSku()) {
                    case "bbwoo_vip_1":
                        oneMonthPriceView.setText(skuDetails.getPrice());
                        // A price such as "US$4.99" shows the struck-through original price; any
                        // other prefix hides it with GONE, so it takes no space.
                        oneMonthOrgPriceView.setVisibility(skuDetails.getPrice().startsWith("US$") ? View.VISIBLE : View.GONE);
                        break;
                    case "bbwoo_vip_6":
                        sixMonthPriceView.setText(skuDetails.getPrice());
                        sixMonthOrgPriceView.setVisibility(skuDetails.getPrice().startsWith("US$") ? View.VISIBLE : View.GONE);
                        break;
                    case "bbwoo_vip_12":
                        oneYearPriceView.setText(skuDetails.getPrice());
                        oneYearOrgPriceView.setVisibility(skuDetails.getPrice().startsWith("US$") ? View.VISIBLE : View.GONE);
                        break;
                }
            }
        }
    }

    /**
     * Hands the selected product id to the app-wide billing helper, with this activity as the host
     * for the purchase flow.
     */
    private void subscribe(String productId, int requestId) {
        BBWooApp.getBillingHelper().subscribe(this, productId);
    }
}
