/*
 * Shows a stack of up to three profile cards from a CardQueueAdapter, which the user drags right
 * to like or left to dislike. initCards loads the first cards into fixed slots stored in
 * cardInitPositions, and startInitAnimation must then be called to make them visible. Each touch
 * on the front card goes through CardOnTouchListener. Moves drag the card and grow the cards
 * behind toward the next slot. A release past MAX_MOVE_DISTANCE calls makeChoice, whose throw
 * animation removes the card; when it ends, addNewCardToQueue shifts the rest forward and pulls
 * the next adapter item. Progress and results go to the parent fragment and the CardEventListener.
 */
package com.galdenix.bbwoo.presentation.ui.card;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;

import androidx.core.view.GestureDetectorCompat;

import com.galdenix.bbwoo.CallBack;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.User;
import com.galdenix.bbwoo.presentation.activity.VipUpgradeActivity;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.fragment.QuickMatchTapitFragment;
import com.galdenix.bbwoo.util.AnimationDef;
import com.galdenix.bbwoo.util.ViewUtil;
import com.nineoldandroids.view.ViewHelper;

import java.util.LinkedList;

import static com.galdenix.bbwoo.util.CommonLib.dip2px;
import static com.galdenix.bbwoo.util.CommonLib.empty;
import static com.galdenix.bbwoo.util.CommonLib.openUserDetails;

public class CardQueueView extends RelativeLayout implements GestureDetector.OnGestureListener {

	public static final int QUEUE_SIZE = 3;
	private static final int TOP_CARD_MARGIN = 15;
	/**
	 * Horizontal drag in raw pixels beyond which a release counts as a choice; it also caps the
	 * progress used for scaling and for the action icon.
	 */
	private static final int MAX_MOVE_DISTANCE = 360;

	private int mXStart;

	private int mYStart;

	/**
	 * Cards in front-to-back order; the head is the top card the user can drag, and makeChoice
	 * polls it off before its throw animation runs.
	 */
	private LinkedList<View> mCards = new LinkedList<>();
	/**
	 * Slot geometry in pixels indexed by queue position, filled by initCards; slot 0 is the front.
	 */
	private LinkedList<CardInitPosition> cardInitPositions = new LinkedList<>();
	/**
	 * Adapter index of the last card loaded into the queue, advanced by addNewCardToQueue.
	 */
	private int mReadyToQueuePosition = 0;
	private QuickMatchTapitFragment parentFragment;
	/**
	 * Adapter index of the card now on top, reported to onCardProcessed and advanced after each
	 * choice.
	 */
	private int mCurPosition = 0;

	private CardQueueAdapter mAdapter;
	private CardEventListener cardEventListener;

	private GestureDetectorCompat mDetector;

	public CardQueueView(Context context) {
		super(context);
		setup();
	}

	public CardQueueView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public CardQueueView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	private void setup() {
		mDetector = new GestureDetectorCompat(getContext(), this);
	}

	public void setAdapter(CardQueueAdapter adapter) {
		mCurPosition = 0;
		mAdapter = adapter;
		mCards.clear();
		initCards();
	}

	public void setCardEventListener(CardEventListener listener) {
		this.cardEventListener = listener;
	}

	private void initCards() {
		int screenWidth = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth();
		removeAllViews();
		// The offset stops at QUEUE_SIZE - 2, so the third card gets the second card's slot and
		// sits exactly behind it until the queue moves forward.
		int inBackOffset = 0;
		for (int i = 0; i < QUEUE_SIZE; i++) {
			View cardView = mAdapter.getView(i, null, null);
			// Stops at the first missing view, so a short adapter yields fewer cards and
			// mReadyToQueuePosition points at the last one loaded.
			if (empty(cardView)) {
				break;
			}
			mCards.offer(cardView);
			mReadyToQueuePosition = i;
			if (i < QUEUE_SIZE - 1) {
				inBackOffset = i;
			}

			CardInitPosition position = new CardInitPosition();
			// Each step back shifts a card one margin right and three margins down and makes it
			// two margins narrower and shorter; with a 45 px margin the front card sits at (45,
			// 45) and the ones behind at (90, 180), 90 px smaller each way.
			position.x = dip2px(getContext(), TOP_CARD_MARGIN) + dip2px(getContext(), TOP_CARD_MARGIN) * inBackOffset;
			position.y = dip2px(getContext(), TOP_CARD_MARGIN) + dip2px(getContext(), TOP_CARD_MARGIN) * 3 * inBackOffset;
			position.width = screenWidth - dip2px(getContext(), TOP_CARD_MARGIN) * 2 - dip2px(getContext(), TOP_CARD_MARGIN) * 2 * inBackOffset;
			position.height = calcCardHeight() - dip2px(getContext(), TOP_CARD_MARGIN) * 2 * inBackOffset;

			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(position.width, position.height);
			// Index 0 puts each later card beneath the ones already added, so the first card draws
			// on top.
			addView(cardView, 0, p);

			cardView.setTranslationX(position.x);
			cardView.setTranslationY(position.y);

			if (cardView instanceof PlayCardView) {
				((PlayCardView) cardView).setContent(mAdapter.getItem(i));
				cardView.setOnTouchListener(new CardOnTouchListener());
			}

			// Only the front card shows its frame; the others start at alpha 0 and fade it in as
			// they move forward.
			if (i > 0) {
				View cardFrame = cardView.findViewById(R.id.card_frame);
				if (cardFrame != null) {
					cardFrame.setAlpha(0f);
				}
			}

			// Cards stay hidden until startInitAnimation shows them.
			cardView.setVisibility(View.GONE);
			cardInitPositions.offer(position);
		}
		requestLayout();
	}


	public int calcCardHeight() {
		// Screen height minus the status bar and a 229 dp allowance; the front card uses this full
		// height and each slot behind is shorter.
		return ((Activity) getContext()).getWindowManager().getDefaultDisplay().getHeight() - ViewUtil.getStatusBarHeight(getContext()) - dip2px(getContext(), 229);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		// Opens the profile of the card on top; the touch listener feeds the detector only while
		// the touched card is still on top, so a release that throws the card produces no tap.
		User content = ((PlayCardView) mCards.peek()).getContent();
		openUserDetails((BaseActivity) getContext(), content);
		return false;
	}

	public void startInitAnimation(final CallBack callBack) {
		// Cards fade in one after another, 500 ms apart, and the callback fires only when the last
		// card's fade ends; with no cards it never fires.
		for (int i = 0; i < mCards.size(); i++) {
			View view = mCards.get(i);
			view.setVisibility(View.VISIBLE);
			Animation fadeInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
			fadeInAnim.setStartOffset(i * 500);
			if (i == mCards.size() - 1) {
				fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						if (callBack != null) {
							callBack.process();
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
			}
			view.startAnimation(fadeInAnim);
		}
	}

	public void makeChoice(CardAction action) {
		//chose the top card
		if (mCards.size() > 0) {
			// The card leaves mCards at once, so the next card becomes the top for touch handling
			// while the thrown one is still animating.
			View topCard = mCards.poll();
			throwProcessedCard(topCard, action);
			if (cardEventListener != null) {
				cardEventListener.onCardProcessed(mCurPosition, action);
			}
			mCurPosition++;
		}
	}

	private void addNewCardToQueue() {
		// Runs after the thrown card's animation ends; prevCnt counts the cards still queued.
		int prevCnt = mCards.size();
		if (prevCnt == 0) {
			cardEventListener.onCardEmpty();
		} else {
			// Each remaining card animates into the slot for its new index, so the former second
			// card grows into the front slot.
			for (int i = 0; i < prevCnt; i++) {
				queueCardBack(i);
			}
			//add new card
			mReadyToQueuePosition++;
			// Added after the loop, so the new card is not animated; it is placed directly in the
			// geometry of slot prevCnt - 1, behind the others.
			PlayCardView cardView = (PlayCardView) mAdapter.getView(mReadyToQueuePosition, null, null);
			// When the adapter has nothing more, the queue shrinks by one, and onCardEmpty is
			// reached once every card is gone.
			if (cardView != null) {
				mCards.offer(cardView);
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(cardInitPositions.get(prevCnt - 1).width, cardInitPositions.get(prevCnt - 1).height);
				addView(cardView, 0, p);
				cardView.setContent(mAdapter.getItem(mReadyToQueuePosition));
				cardView.setTranslationX(cardInitPositions.get(prevCnt - 1).x);
				cardView.setTranslationY(cardInitPositions.get(prevCnt - 1).y);
				View cardFrame = cardView.findViewById(R.id.card_frame);
				cardFrame.setAlpha(0f);
				cardView.setOnTouchListener(new CardOnTouchListener());
			}
		}
	}

	private boolean isTopCard(View view) {
		return view == mCards.peek();
	}

	public PlayCardView getTopCard() {
		View topCardView = mCards.peek();
		if (topCardView instanceof PlayCardView) {
			return (PlayCardView) topCardView;
		}
		return null;
	}

	/**
	 * The thrown card moves to X 2000 for LIKE or -2000 for DISLIKE, to Y 200, and turns by the
	 * angle for a full MAX_MOVE_DISTANCE drag, all over 400 ms.
	 */
	private void throwProcessedCard(final View view, CardAction action) {
		ObjectAnimator translate = null;
		ObjectAnimator fadeout = null;
		ObjectAnimator alphaFadeout = null;

		if (parentFragment != null) {
			parentFragment.scaleMatchAction(action);
			parentFragment.actionIconBeat(action);
		}

		switch (action) {
			case LIKE:
				translate = ObjectAnimator.ofFloat(view, "X", 2000);
				fadeout = ObjectAnimator.ofFloat(view, "Y", 200);
				alphaFadeout = ObjectAnimator.ofFloat(view, "rotation", calcAngle(MAX_MOVE_DISTANCE));
				break;
			case DISLIKE:
				translate = ObjectAnimator.ofFloat(view, "X", -2000);
				fadeout = ObjectAnimator.ofFloat(view, "Y", 200);
				alphaFadeout = ObjectAnimator.ofFloat(view, "rotation", -1 * (calcAngle(MAX_MOVE_DISTANCE)));
				break;
		}

		translate.setDuration(400);
		fadeout.setDuration(400);
		alphaFadeout.setDuration(400);
		AnimatorSet set = new AnimatorSet();
		set.playTogether(translate, fadeout, alphaFadeout);

		set.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				// The view is detached and the queue refilled only after the throw ends, so the
				// remaining cards shift forward once the card has left.
				removeView(view);
				addNewCardToQueue();
			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		});
		set.start();
	}

	private void dragTopCard(View topCard, int xNow, int yNow) {
		// Keeps the card at the front slot's margin plus the finger's offset from the touch-down
		// point, rotating about its centre by an angle proportional to the horizontal offset.
		ViewHelper.setTranslationX(topCard, dip2px(getContext(), TOP_CARD_MARGIN) + (xNow - mXStart));
		ViewHelper.setTranslationY(topCard, dip2px(getContext(), TOP_CARD_MARGIN) + (yNow - mYStart));
		ViewHelper.setPivotX(topCard, topCard.getMeasuredWidth() * 0.5f);
		ViewHelper.setPivotY(topCard, topCard.getMeasuredHeight() * 0.5f);
		ViewHelper.setRotation(topCard, calcAngle(xNow - mXStart));

		CardAction action = getAction(xNow, yNow);
		// Drag progress from 0 to 1; for example a 180 px drag gives 0.5 and anything past 360 px
		// gives 1.
		float percentage = Math.abs(xNow - mXStart) > MAX_MOVE_DISTANCE ? 1 : Math.abs(xNow - mXStart) / (MAX_MOVE_DISTANCE * 1.f);
		if (parentFragment != null) {
			parentFragment.showMatchActionIcon(action, percentage);
		}
	}

	/**
	 * Moves card p part way from its own slot toward slot p - 1 while the top card is dragged, so
	 * p must be at least 1.
	 */
	private void scaleCard(int p, int offsetX) {
		View view = mCards.get(p);

		int dx = Math.abs(offsetX) > MAX_MOVE_DISTANCE ? MAX_MOVE_DISTANCE : Math.abs(offsetX);
		// Same 0 to 1 progress as dragTopCard; with a 45 px margin and a 180 px drag, card 1 moves
		// from x 90 to 67.5 and from y 180 to 112.5.
		float scale = (dx * 1.f / MAX_MOVE_DISTANCE);
		//calculate translated x and y
		float dstX = cardInitPositions.get(p).x + (cardInitPositions.get(p - 1).x - cardInitPositions.get(p).x) * scale;
		float dstY = cardInitPositions.get(p).y + (cardInitPositions.get(p - 1).y - cardInitPositions.get(p).y) * scale;
		//calculate width and height
		int dstW = (int) (cardInitPositions.get(p).width + (cardInitPositions.get(p - 1).width - cardInitPositions.get(p).width) * scale);
		int dstH = (int) (cardInitPositions.get(p).height + (cardInitPositions.get(p - 1).height - cardInitPositions.get(p).height) * scale);

		view.setTranslationX(dstX);
		view.setTranslationY(dstY);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dstW, dstH);
		// Setting a params object makes PlayCardView.setLayoutParams resize its image to the new
		// height as well.
		view.setLayoutParams(params);

		View cardFrame = view.findViewById(R.id.card_frame);
		if (cardFrame != null) {
			// The frame fades in with the same progress and reaches full alpha when the card would
			// be on top.
			cardFrame.setAlpha(scale);
		}
	}

	/**
	 * Returns the top card to slot 0 and zero rotation over 200 ms and hides the action icon; used
	 * when a release makes no choice.
	 */
	private void rebounceTopCardBack(View topCard) {
		AnimatorSet set = new AnimatorSet();
		ObjectAnimator translateX = ObjectAnimator.ofFloat(topCard, "translationX", cardInitPositions.get(0).x);
		translateX.setDuration(200);
		ObjectAnimator translateY = ObjectAnimator.ofFloat(topCard, "translationY", cardInitPositions.get(0).y);
		translateY.setDuration(200);
		ObjectAnimator rotate = ObjectAnimator.ofFloat(topCard, "rotation", 0);
		rotate.setDuration(200);
		set.playTogether(translateX, translateY, rotate);
		set.setInterpolator(new AccelerateInterpolator());
		set.setInterpolator(new OvershootInterpolator(1f));
		set.start();

		if (parentFragment != null) {
			parentFragment.hideMatchAction();
		}
	}

	/**
	 * Animates card i back to the size and position of slot i in 200 ms, showing the frame only
	 * for the front slot; the width and height animators call setWidth and setHeight on the card,
	 * which PlayCardView provides.
	 */
	private void queueCardBack(int i) {
		View card = mCards.get(i);

		AnimatorSet animatorSet = new AnimatorSet();
		ObjectAnimator width = ObjectAnimator.ofInt(card, "width", cardInitPositions.get(i).width);
		width.setDuration(200);
		ObjectAnimator height = ObjectAnimator.ofInt(card, "height", cardInitPositions.get(i).height);
		height.setDuration(200);
		ObjectAnimator translationX = ObjectAnimator.ofFloat(card, "translationX", cardInitPositions.get(i).x);
		translationX.setDuration(200);
		ObjectAnimator translationY = ObjectAnimator.ofFloat(card, "translationY", cardInitPositions.get(i).y);
		translationY.setDuration(200);
		View cardFrame = card.findViewById(R.id.card_frame);
		ObjectAnimator showCardFrame = ObjectAnimator.ofFloat(cardFrame, "alpha", i == 0 ? 1 : 0);
		showCardFrame.setDuration(200);

		animatorSet.playTogether(width, height, translationX, translationY, showCardFrame);
		animatorSet.start();
	}

	private int calcAngle(int dx) {
		// Integer division gives whole degrees: on a 1080 px wide screen the divisor is 5400, so a
		// 360 px offset gives 6 degrees and offsets under 60 px give 0.
		return dx * 90 / (getContext().getResources().getDisplayMetrics().widthPixels * 5);
	}

	/**
	 * get action from start point and end point offset
	 *
	 * @param xNow The end point x
	 * @param yNow The end point y
	 * @return The Card Action
	 */
	private CardAction getAction(int xNow, int yNow) {
		// Only the horizontal direction matters; yNow is ignored, and a release with no horizontal
		// movement counts as DISLIKE.
		if (xNow > mXStart) {
			return CardAction.LIKE;
		} else {
			return CardAction.DISLIKE;
		}
	}

	private boolean canProcessCard(CardAction action) {
		// DISLIKE is always allowed; LIKE is refused once the daily match limit in UserInfoHolder
		// is reached.
		return action == CardAction.DISLIKE || !UserInfoHolder.getInstance().isMatchPlayDayLimit();
	}

	public void setParentFragment(QuickMatchTapitFragment parentFragment) {
		this.parentFragment = parentFragment;
	}


	@Override
	public boolean onDown(MotionEvent motionEvent) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent motionEvent) {

	}

	@Override
	public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent motionEvent) {

	}


	public class CardOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(final View view, MotionEvent motionEvent) {
			int rawX = (int) motionEvent.getRawX();
			int rawY = (int) motionEvent.getRawY();
			// Touches on cards other than the top one are left unhandled.
			if (!isTopCard(view)) {
				return false;
			}

			switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Raw screen coordinates are recorded so later moves and the release are
					// measured from this point.
					mXStart = rawX;
					mYStart = rawY;
					if (cardEventListener != null) {
						cardEventListener.preCardProcess();
					}
					break;
				case MotionEvent.ACTION_UP:
					CardAction action = getAction(rawX, rawY);
					boolean gone = Math.abs(rawX - mXStart) > MAX_MOVE_DISTANCE;
					if (cardEventListener != null) {
						cardEventListener.onCardProcessing();
					}
					// A choice needs a release more than MAX_MOVE_DISTANCE away horizontally and
					// an allowed action; otherwise the cards are put back.
					if (gone && canProcessCard(action)) {
						makeChoice(action);
					} else {
						rebounceTopCardBack(view);
						// With a full queue this visits only card 1, since the last card already
						// has slot 1's geometry; with fewer cards it visits every card behind the
						// top.
						for (int i = 1; i < mCards.size() - 1 || i < mCards.size() && mCards.size() < QUEUE_SIZE; i++) {
							queueCardBack(i);
						}
						// A long drag that was refused can only be a LIKE over the limit, so the
						// VIP upgrade screen opens after the 200 ms rebound.
						if (gone) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									((BaseActivity) getContext()).startNextActivity(getContext(), VipUpgradeActivity.class, AnimationDef.ANIMATOR_ORIENTATION_UP_DOWN);
								}
							}, 200);
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					dragTopCard(view, rawX, rawY);
					// Same range as the release loop, so the cards behind scale toward the next
					// slot as the top card is dragged.
					for (int i = 1; i < mCards.size() - 1 || i < mCards.size() && mCards.size() < QUEUE_SIZE; i++) {
						scaleCard(i, rawX - mXStart);
					}
					requestLayout();
					break;
			}

			// Checked again because a release that made a choice has already removed this card
			// from the queue.
			if (isTopCard(view)) {
				mDetector.onTouchEvent(motionEvent);
			}
			return true;
		}
	}

	/**
	 * Target geometry for one queue slot, in pixels relative to this layout.
	 */
	private class CardInitPosition {
		public int x;
		public int y;
		public int width;
		public int height;
	}
}
