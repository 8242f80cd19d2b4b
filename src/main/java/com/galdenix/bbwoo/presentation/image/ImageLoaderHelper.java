/*
 * Configures the Universal Image Loader singleton once and offers static calls that build
 * DisplayImageOptions and load a URL, file path or drawable into an ImageView. init must run
 * before any show call, since every one goes through ImageLoader.getInstance(). Most show calls
 * share getDisplayOptions, which varies only the displayer (plain, rounded, blurred-rounded or
 * circle), the placeholder and whether caches are skipped. showMomentImage builds its own options
 * and takes a listener.
 */
package com.galdenix.bbwoo.presentation.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.presentation.displayer.CenterCropRoundBitmapDisplayer;
import com.galdenix.bbwoo.util.FileUtil;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.L;

import java.io.File;

public class ImageLoaderHelper {
    /**
     * The heap limit from maxMemory is a long and is narrowed to int here.
     */
    private static final int MAX_HEAP_SIZE = (int) Runtime.getRuntime().maxMemory();
    /**
     * A quarter of the heap goes to the memory cache, for example 256 MB of heap gives a 64 MB LRU
     * cache.
     */
    private static final int MAX_MEMORY_CACHE_SIZE = MAX_HEAP_SIZE / 4;
    /**
     * 1024 * 1024 * 100 = 104,857,600 bytes.
     */
    private static final int MAX_DISK_CACHE_SIZE = 1024 * 1024 * 100;
    private static final String IMAGE_PIPELINE_CACHE_DIR = "image_cache";

    public static void init(Context context) {
        // These defaults apply only to displayImage calls that pass no options of their own. Every
        // show method in this class passes its own options.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .displayer(
                        new FadeInBitmapDisplayer(300, true, false, false))
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(
                context);
        // Thread.NORM_PRIORITY is 5, so load threads run at priority 3 and give way to the UI.
        builder.threadPriority(Thread.NORM_PRIORITY - 2);
        builder.threadPoolSize(5);
        // Keeps only one decoded size of each URL in memory.
        builder.denyCacheImageMultipleSizesInMemory();
        builder.memoryCache(new LruMemoryCache(MAX_MEMORY_CACHE_SIZE));
        builder.memoryCacheSize(MAX_MEMORY_CACHE_SIZE);
        builder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        builder.diskCacheSize(MAX_DISK_CACHE_SIZE);
        // The application context's cache directory is used, so cached images live in app-private
        // cache storage.
        File cacheDir = context.getApplicationContext().getCacheDir();
        File imageCacheDir=new File(cacheDir, IMAGE_PIPELINE_CACHE_DIR);
        if (!imageCacheDir.exists()){
            imageCacheDir.mkdir();
        }
        builder.diskCache(
                new UnlimitedDiskCache(imageCacheDir));
        // Queued loads run in the order they were requested.
        builder.tasksProcessingOrder(QueueProcessingType.FIFO);
        builder.defaultDisplayImageOptions(defaultOptions);
        ImageLoaderConfiguration config = builder.build();
        ImageLoader.getInstance().init(config);
        // Library logging is turned off from this point on.
        L.disableLogging();
    }

	public static void showImage(Context context,String url, final ImageView imageView, int defaultImage, boolean flush) {
        // A null displayer leaves the library's default displayer in place.
        DisplayImageOptions options = getDisplayOptions(null, defaultImage, flush);
        ImageLoader.getInstance().displayImage(url, imageView, options);
    }

	public static void showRoundCornerImage(final Context context, Uri url, final ImageView imageView,final int radius,int defaultImage, boolean flush) {

		// The Uri is turned into a file path by FileUtil, and the loader then receives that path
		// rather than the Uri.
		String filePath = FileUtil.getRealFilePath(context, url);
        DisplayImageOptions options = getDisplayOptions(new CenterCropRoundBitmapDisplayer(radius), defaultImage, flush);
        ImageLoader.getInstance().displayImage(filePath, imageView, options);
	}

    public static void showRoundCornerImage(final Context context, String url, final ImageView imageView,final int radius,int defaultImage, boolean flush) {

        DisplayImageOptions options = getDisplayOptions(new CenterCropRoundBitmapDisplayer(radius), defaultImage, flush);
        ImageLoader.getInstance().displayImage(url, imageView, options);
    }

	/**
	 * show blur rounded image
	 */
	public static void showBlurRoundCornerImage(final Context context, String url, final ImageView imageView,final int radius,int emptyImageRes, boolean flush) {
		// radius becomes the corner rounding of BlurRoundedBitmapDisplayer, so the blur strength
		// stays at that class's default of 60.
		final DisplayImageOptions options = getDisplayOptions(new BlurRoundedBitmapDisplayer(radius), emptyImageRes, flush);
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}

	public static void showCircleImage(final Context context, Uri url, final ImageView imageView, int defaultImage) {

		String filePath = FileUtil.getRealFilePath(context, url);
		// Passing false as flush means this Uri overload always uses the memory and disk caches.
		DisplayImageOptions options = getDisplayOptions(new CircleBitmapDisplayer(), defaultImage, false);
		ImageLoader.getInstance().displayImage(filePath, imageView, options);
	}

    public static void showCircleImage(final Context context, String url, final ImageView imageView, int defaultImage) {

        DisplayImageOptions options = getDisplayOptions(new CircleBitmapDisplayer(), defaultImage, false);
        ImageLoader.getInstance().displayImage(url, imageView, options);
    }

    public static void showCircleImage(final Context context, String url, final ImageView imageView, int defaultImage, boolean flush) {

        DisplayImageOptions options = getDisplayOptions(new CircleBitmapDisplayer(), defaultImage, flush);
        ImageLoader.getInstance().displayImage(url, imageView, options);
    }

    public static void showCircleDrawableResource(int res, final ImageView imageView) {
        DisplayImageOptions options = getDisplayOptions(new CircleBitmapDisplayer(), 0, false);
        ImageLoader.getInstance().displayImage("drawable://" +res, imageView, options);
    }

	/**
	 * Display a moment image with a listener
	 */
	public static void showMomentImage(String uri, final ImageView imageView, final ImageLoadingListener listener) {
		// The same empty_image is shown while loading, for an empty URI and on failure. The image
		// is cached in memory and on disk, fades in over 500 ms, and is decoded as RGB_565.
		final DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_image)
				.showImageForEmptyUri(R.drawable.empty_image).showImageOnFail(R.drawable.empty_image).cacheInMemory(true)
				.cacheOnDisk(true).displayer(new FadeInBitmapDisplayer(500))
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoader.getInstance().displayImage(uri, imageView, options, listener);
	}

    /**
     * 获取显示图片的参数设置
     */
    public static DisplayImageOptions getDisplayOptions(BitmapDisplayer displayer,int defaultImage, boolean flush) {
        // flush turns off both the memory and the disk cache for this load, so the image is
        // fetched again from its source. EXIF orientation is applied, the image is scaled to
        // exactly fit the view and is decoded as ARGB_8888.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .showImageOnLoading(defaultImage)
                .showImageForEmptyUri(defaultImage)
                .showImageOnFail(defaultImage)
                .cacheInMemory(!flush)
                .cacheOnDisk(!flush)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888).imageScaleType(ImageScaleType.EXACTLY);
        // When displayer is null the builder keeps its own default displayer.
        if (null != displayer) {
            builder.displayer(displayer);
        }
        return builder.build();
    }

	public static void clearCache()
	{
		// Both the memory and the disk cache are emptied.
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
	}
}
