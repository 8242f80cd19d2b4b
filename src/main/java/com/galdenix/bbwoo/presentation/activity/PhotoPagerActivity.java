/*
 * Full-screen, swipeable photo viewer that can also delete photos when opened in manage mode.
 * Intent extras supply the image names, start page, owner id, image type, manage flag and an exit
 * animation. Each page turns its name into a local file path or a remote URL, loads it with
 * Universal Image Loader and draws a circular progress ring while loading. Names deleted in manage
 * mode are collected in removedImageList. That list is returned as "result" whenever the viewer
 * closes through onBackPressed, including a tap on the photo.
 */
package com.galdenix.bbwoo.presentation.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.image.ImageLoaderHelper;
import com.galdenix.bbwoo.presentation.image.PhotoUtil;
import com.galdenix.bbwoo.presentation.ui.CircleIndicator;
import com.galdenix.bbwoo.presentation.ui.SimpleViewPager;
import com.galdenix.bbwoo.presentation.ui.dialog.DialogFactory;
import com.galdenix.bbwoo.presentation.ui.progress.CircularLoadingDrawable;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.FileUtil;
import com.galdenix.bbwoo.util.ToastUtil;
import com.galdenix.bbwoo.util.ViewUtil;
import com.githang.statusbar.StatusBarCompat;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.util.ArrayList;

@SuppressWarnings("unchecked")
public class PhotoPagerActivity extends BaseActivity implements View.OnClickListener {

    private SimpleViewPager viewPager;
    private PagerAdapter adapter;
    /**
     * imageList comes from the intent; removedImageList gains one name per deletion and is sent
     * back to the caller.
     */
    private ArrayList<String> imageList, removedImageList = new ArrayList<>();
    private String ownerId;
    private ImageView deleteButton;

    private int startIndex = 0;
    private int imageType;
    private boolean manageMode = false;
    private int outAnim = 0;//自定义的动画出栈效果

    private CircleIndicator indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Content transitions are requested before super.onCreate and setContentView, because
        // requestFeature must be called before any content is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            Transition fade = new Fade();
            fade.setDuration(100);
            getWindow().setEnterTransition(fade);
            getWindow().setExitTransition(fade);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // If the "images" extra is missing, imageList stays null and the empty check below
            // ends the screen.
            imageList = (ArrayList<String>) intent.getSerializableExtra("images");
            startIndex = intent.getIntExtra("start_index", 0);
            ownerId = intent.getStringExtra("uid");
            imageType = intent.getIntExtra("type", PhotoUtil.AVATAR);
            manageMode = intent.getBooleanExtra("manageMode", false);
            outAnim = intent.getIntExtra("outAnim", 0);
        }

        // With no images the activity shows a toast and finishes, and builds no pages.
        if (CommonLib.empty(imageList)) {
            ToastUtil.showShort("Album is empty.");
            finishAndBack();
            // super.onCreate is still called on the early-exit path, because Android requires it
            // from every onCreate.
            super.onCreate(savedInstanceState);
            return;
        }

        super.onCreate(savedInstanceState);
        StatusBarCompat.setStatusBarColor(this, Color.BLACK);
        setContentView(R.layout.at_album_manage);

        ViewUtil.setNavigationBarColor(this, getResources().getColor(android.R.color.black));

        initView();
    }

    private void initView() {
        viewPager = findViewById(R.id.image_browse_pager);
        indicator = findViewById(R.id.image_browse_indicator);

        deleteButton = findViewById(R.id.image_browse_delete);
        deleteButton.setOnClickListener(this);
        deleteButton.setVisibility(manageMode ? View.VISIBLE : View.GONE);

        // The pager's transition name follows the visible page; page 2 gives "photo#2".
        setTransitionName(startIndex);

        viewPager.setViewPagerScrollerDuraTion(300);// 修改默认的翻页动画时间
        // Keeps every page alive off screen; 5 images give a limit of 4.
        viewPager.setOffscreenPageLimit(imageList.size() - 1);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setTransitionName(position);
            }
        });

        adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return imageList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                String objectName = imageList.get(position);
                View photoLayoutView = LayoutInflater.from(PhotoPagerActivity.this).inflate(R.layout.l_photo_view, null);
                PhotoView pv = photoLayoutView.findViewById(R.id.photo_view_image);
                pv.setTag(objectName);

                // A name containing "/" is treated as a local file; any other name is built into a
                // remote URL from the image type and owner id.
                String imageUrl = objectName.contains("/") ? FileUtil.getFilePath(objectName) :
                        PhotoUtil.getImageUrl(objectName, imageType, ownerId);

                ImageLoader.getInstance().displayImage(
                        imageUrl,
                        pv,
                        ImageLoaderHelper.getDisplayOptions(new SimpleBitmapDisplayer(), R.drawable.empty_image, false),
                        null,
                        new ImageLoadingProgressListener() {
                            @Override
                            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                                // The ring shows current/total as a fraction; 30 of 120 bytes
                                // draws 0.25 of the circle until the loader sets the finished
                                // image.
                                int color = getResources().getColor(R.color.main_color);
                                final CircularLoadingDrawable drawable = new CircularLoadingDrawable(
                                        view.getWidth(),
                                        view.getHeight(),
                                        color,
                                        color,
                                        (float) current / (float) total);
                                ((PhotoView)view).setImageDrawable(drawable);
                            }
                        }
                );

                container.addView(photoLayoutView);

                // Tapping a photo behaves like back, so the removal list is returned.
                pv.setOnPhotoTapListener(new OnPhotoTapListener() {
                    @Override
                    public void onPhotoTap(ImageView view, float x, float y) {
                        onBackPressed();
                    }
                });

                return photoLayoutView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            // Returning POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged.
            // Without it, the view of a deleted page would stay after its name is removed.
            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }
        };
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(startIndex);

        // The indicator is attached only when there are two or more images.
        if (imageList.size() > 1) {
            indicator.setViewPager(viewPager);
        }
    }

    private void setTransitionName(int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            viewPager.setTransitionName("photo#" + index);
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set even when nothing was removed; the list is then empty.
        Intent intent = new Intent();
        intent.putExtra("result", removedImageList);
        setResult(RESULT_OK, intent);

        finishAndBack();
        // An outAnim of 0 leaves the default exit transition.
        if (outAnim > 0)
            setNextActivityTransition(outAnim);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_browse_delete:
                DialogFactory.showAlertDialog(this, getResources().getString(R.string.sure_delete_photo),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Deletes the page that is showing when the user confirms.
                                deleteImage(viewPager.getCurrentItem());
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }
                );
                break;
        }
    }

    /**
     * Example: [a, b, c] at index 1 becomes [a, c], with b added to the removed list and the pages
     * rebuilt. Removing the last image closes the viewer through onBackPressed. Otherwise the
     * indicator is attached again so it matches the new count.
     */
    private void deleteImage(int currentIndex) {
        String imageName = imageList.remove(currentIndex);
        removedImageList.add(imageName);
        adapter.notifyDataSetChanged();
        if (imageList.size() == 0)
            onBackPressed();
        else
            indicator.setViewPager(viewPager);
    }
}
