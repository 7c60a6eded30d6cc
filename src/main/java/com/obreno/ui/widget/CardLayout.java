/*
 * Shows a flash card as two stacked ImageViews inside a ViewAnimator, plus a third ImageView used
 * only as a temporary overlay during card changes. setText renders the current word pair into
 * bitmaps through CardRenderer; which ImageView counts as upper follows upperCardOnTop, and which
 * word goes on it follows reversed. Touches pass first to a GestureDetector for long presses and
 * then to a SwipeGestureDetector, which calls back here: vertical swipes fetch the next or
 * previous pair from the TextListSource, horizontal swipes flip the card, and each path reports
 * the new state to CardActivity's static methods.
 */
package com.obreno.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.obreno.activity.R;
import com.obreno.ui.activity.CardActivity;

public class CardLayout extends RelativeLayout implements View.OnTouchListener, CardGestureListener {

    private ImageView one;
    private ImageView two;
    private ImageView three;
    private TextListSource wordsCursor;
    private String[] currentWordPair;
    /**
     * When true the upper card shows wordPair[1] and the lower card wordPair[0]; vertical swipes
     * reset it to true and horizontal swipes toggle it.
     */
    private boolean reversed = true;
    /**
     * Card one is upper when true, card two when false; only the animated horizontal swipes toggle
     * it.
     */
    private boolean upperCardOnTop = true;// TODO: Store top/bottom card info in
                                          // bundle
    private boolean animationEnabled;
    /**
     * False after setText(null), which keeps onTouch from passing events to the swipe detector.
     */
    private boolean hasWordPair;
    private ViewAnimator cardAnimator;
    private CardRenderer cardDrawer;
    private SwipeGestureDetector swipeDetector;
    /**
     * Depth handed to the flip animations: 0.40 above API level HONEYCOMB_MR2 and 0.75 otherwise,
     * set in initViews.
     */
    private float animationDepth;

    // Detects long presses on the cards.
    final GestureDetector mDetector = new GestureDetector(
            new GestureDetector.SimpleOnGestureListener()
            {
                @Override
                public void onLongPress(MotionEvent e)
                {
                    // Always passes card one, whichever card is on top, and expects the long-click
                    // listener to be set before the first long press.
                    cardsOnLongClickListener.onLongClick(one);
                }
            });

    /**
     * Receives clicks forwarded from the swipe detector through onClick, because
     * setOnClickListener stores the listener here instead of registering it on the view.
     */
    private View.OnClickListener cardsOnClickListener;

    private OnLongClickListener cardsOnLongClickListener;


    public CardLayout(Context context) {
        super(context);
        initViews(context);
    }

    public CardLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * In the layout editor nothing is inflated and every view field stays null, which is why
     * onSizeChanged repeats the isInEditMode check. Elsewhere this layout is both its own touch
     * listener and the listener of its swipe detector.
     */
    private void initViews(Context context) {
        if (!isInEditMode()) {
            LayoutInflater.from(context).inflate(R.layout.layout_card, this, true);

            one = (ImageView) findViewById(R.id.card1);
            two = (ImageView) findViewById(R.id.card2);
            three = (ImageView) findViewById(R.id.card3);

            cardAnimator = (ViewAnimator) findViewById(R.id.view_animator);

            // TODO: Verify which depth looks better
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
                animationDepth = 0.40f;
            else
                animationDepth = 0.75f;

            // handle touches here for swipe detection
            setOnTouchListener(this);
            swipeDetector = new SwipeGestureDetector(this);

            cardDrawer = new CardRenderer(context);
        }
    }
    
    private boolean negate(boolean value) {
		return !value;
	}
    
    @Override
    public void onSwipeUp() {
    	// Reset so the incoming pair starts with wordPair[1] on the upper card.
    	reversed = true;
    	
    	if(animationEnabled) {
	    	// Show card three, fill it with a bitmap, animate it, hide it
    		// TODO: Move to animations
            three.setImageDrawable(getUpperCardView().getDrawable());
            // The overlay now holds the outgoing card's drawable, copied before setText replaces
            // the upper bitmap, so it shows the old card while the new one is already drawn
            // underneath.
            three.setVisibility(View.VISIBLE);
            setText(wordsCursor.getNextWordPair());
            CardActivity.updateCurrentWordId();
            AnimatorSet anim = new AnimatorSet();
            // Slides the overlay from the vertically centred position to half a card above the
            // top: with a layout height of 800 and a card height of 400 it moves from y = 200 to y
            // = -200. The alpha keyframes 1, 1, 0 keep it opaque for the first half of the 400 ms
            // and fade it during the second.
            anim.playTogether(ObjectAnimator.ofFloat(three, "y", new float[] { this.getHeight() / 2 - cardDrawer.getHeight() / 2, 0 - cardDrawer.getHeight() / 2 }), ObjectAnimator.ofFloat(three, "alpha", new float[] { 1f, 1f, 0f }));
            anim.setDuration(400L).start();
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationRepeat(Animator arg0) {}
                
                @Override
                public void onAnimationCancel(Animator arg0) {}
                
                @Override
                public void onAnimationStart(Animator arg0) {}
                
                @Override
                public void onAnimationEnd(Animator arg0) {
                    // Taking the overlay out of layout reveals the card setText has already drawn.
                    three.setVisibility(View.GONE);
                }
            });
            CardActivity.resetSide();
    	} else {
    		// Without animation the pair is replaced at once and CardActivity is told about the
    		// new sides directly.
    		setText(wordsCursor.getNextWordPair());
    		CardActivity.showCardSides(currentWordPair);
            CardActivity.syncSide();
            CardActivity.setSideVisible(false);
    	}
    }
    
    /**
     * 
     * Хитрый анимированный спуск карточки.
     * 
     * @param swipeUp брать ли тексты новой карточки как при свайпе вверх.
     * 
     */
    public void animateCardChange(boolean swipeUp) {
    	reversed = true;
    	
    	if(animationEnabled) {
	    	// Show card three, fill it with a bitmap, animate it, hide it
    		// TODO: Move to animations
            three.setImageDrawable(getUpperCardView().getDrawable());
            three.setVisibility(View.VISIBLE);
            // swipeUp picks the next pair, otherwise the previous one; either way the overlay
            // slides downward.
            if(swipeUp)
                setText(wordsCursor.getNextWordPair());
            else
            	setText(wordsCursor.getPreviousWordPair());
            CardActivity.updateCurrentWordId();
            AnimatorSet anim = new AnimatorSet();
            // Unlike onSwipeUp the overlay ends at y = getHeight(), just below the bottom edge.
            anim.playTogether(ObjectAnimator.ofFloat(three, "y", new float[] { this.getHeight() / 2 - cardDrawer.getHeight() / 2, this.getHeight() }), ObjectAnimator.ofFloat(three, "alpha", new float[] { 1f, 1f, 0f }));
            anim.setDuration(400L).start();
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationRepeat(Animator arg0) {}
                
                @Override
                public void onAnimationCancel(Animator arg0) {}
                
                @Override
                public void onAnimationStart(Animator arg0) {}
                
                @Override
                public void onAnimationEnd(Animator arg0) {
                    three.setVisibility(View.GONE);
                }
            });
            CardActivity.resetSide();
    	} else {
    		if(swipeUp)
    			setText(wordsCursor.getNextWordPair());
            else
            	setText(wordsCursor.getPreviousWordPair());
    		CardActivity.showCardSides(currentWordPair);
            CardActivity.syncSide();
            CardActivity.setSideVisible(false);
    	}
    }
    
    @Override
    public void onSwipeDown() {        
    	// A downward swipe steps back to the previous pair.
    	animateCardChange(false);
    }
    
    @Override
    public void onSwipeLeft() {
    	if(animationEnabled) {
    		// Toggling reversed together with upperCardOnTop keeps each word on the same ImageView
    		// at the next setText: the card that was lower, holding wordPair[0] while reversed was
    		// true, becomes upper and, with reversed now false, still gets wordPair[0].
    		reversed = negate(reversed);
	        // 100 ms per stage, so the flip takes about 200 ms.
	        CardAnimations.animateSwap(cardAnimator, CardAnimations.AnimationDirection.RIGHT_LEFT, 100L, animationDepth);
	        upperCardOnTop = !upperCardOnTop;
	        CardActivity.toggleSide();
	        CardActivity.setSideVisibleWithRefresh(false, false);
    	} else {
    		// Without animation the displayed child and upperCardOnTop stay as they are; only
    		// reversed and CardActivity's side state flip.
    		reversed = negate(reversed);
    		CardActivity.toggleSide();
            CardActivity.setSideVisibleWithRefresh(false, false);
            CardActivity.showCardSides(currentWordPair);
    	}
    }
    
    @Override
    public void onSwipeRight() {
	    if(animationEnabled) {
	    	reversed = negate(reversed);
	        // Mirror of onSwipeLeft using the LEFT_RIGHT direction.
	        CardAnimations.animateSwap(cardAnimator, CardAnimations.AnimationDirection.LEFT_RIGHT, 100L, animationDepth);
	        upperCardOnTop = !upperCardOnTop;
	        CardActivity.toggleSide();
	        CardActivity.setSideVisibleWithRefresh(false, false);
	    } else {
	    	reversed = negate(reversed);
	    	CardActivity.toggleSide();
            CardActivity.setSideVisibleWithRefresh(false, false);
            CardActivity.showCardSides(currentWordPair);
	    }
    }
    
    @Override
    public void onClick() {
        // Does nothing until setOnClickListener has supplied a listener.
        if (cardsOnClickListener != null)
            cardsOnClickListener.onClick(this);
    }
    
    public boolean getIsUpperUp() {
        return upperCardOnTop;
    }

    public ImageView getLowerCardView() {
        return upperCardOnTop ? two : one;
    }
    
    public ImageView getUpperCardView() {
        return upperCardOnTop ? one : two;
    }
    
    @Override
    // Updates bitmaps strongly after resizing
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!isInEditMode()) {
            // The renderer is resized before setText so the current pair is redrawn at the new
            // size; a null pair gives an empty card.
            cardDrawer.resize(w, h);
            setText(currentWordPair);

            // If the upper card hasn't been measured yet, swap the cards twice
            // after the next layout pass so both get drawn.
            CardActivity.updateCurrentWordId();
            // The workaround runs only while the upper card has no measured height.
            if (getUpperCardView().isDirty() && getUpperCardView().getMeasuredHeight() == 0) {
                Log.d("CardLayout", "Drawing a card using the animation hack");
                final ViewTreeObserver obs = getViewTreeObserver();
                obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Two 1 ms swaps in a row; upperCardOnTop is not touched here, unlike in
                        // the swipe handlers.
                        CardAnimations.animateSwap(cardAnimator, CardAnimations.AnimationDirection.RIGHT_LEFT, 1L, animationDepth);
                        CardAnimations.animateSwap(cardAnimator, CardAnimations.AnimationDirection.RIGHT_LEFT, 1L, animationDepth);

                        // The listener removes itself on its first call, so the swaps happen once
                        // per size change; below API 16 only the older
                        // removeGlobalOnLayoutListener name exists.
                        if (android.os.Build.VERSION.SDK_INT < 16) {
                            obs.removeGlobalOnLayoutListener(this);
                        } else {
                            obs.removeOnGlobalLayoutListener(this);
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The result is true when the long-press detector or the swipe detector consumed the
        // event, and false when there is no word pair or neither handled it, leaving the event to
        // other handlers.
        boolean isDetectedLongPress = true;

        Log.d("CardLayout", "recognize long click");
        if (!mDetector.onTouchEvent(event)) {
            Log.d("CardLayout", "recognize motion");
            if (!hasWordPair || !swipeDetector.handleTouch(event)) {
                isDetectedLongPress = false;
            }
        }

        return isDetectedLongPress;
    }

    public void setAnimation(boolean isAnimationEnabled_) {
        this.animationEnabled = isAnimationEnabled_;
    }

    /**
     * Must be set before any vertical swipe, since onSwipeUp and animateCardChange read pairs from
     * it.
     */
    public void setCardWordsCursorListener(TextListSource wordsCursor_) {
        this.wordsCursor = wordsCursor_;
    }

    public void setCardsOnLongClickListener(OnLongClickListener cardsOnLongClickListener_)
    {
        cardsOnLongClickListener = cardsOnLongClickListener_;
    }

    /**
     * Stores the pair without rendering; setText is what redraws the cards.
     */
    public void setCurrentWordPair(final String[] wordPair) {
        currentWordPair = wordPair;
    }

    /**
     * Renderer settings like this reach the cards only on the next setText, the only method here
     * that assigns card bitmaps.
     */
    public void setDrawableID(int resid) {
        cardDrawer.setBackgroundResource(resid);
    }

    public void setLargeCard(boolean largeCard) {
        cardDrawer.setLandscape(largeCard);
    }

    @Override
    public void setOnClickListener(final View.OnClickListener click) {
        cardsOnClickListener = click;
    }

    /**
     * A non-null pair needs at least two entries. With reversed true and the pair {a, b} the upper
     * card gets b and the lower card a.
     */
    public void setText(String[] wordPair) {
        setCurrentWordPair(wordPair);
        Bitmap bitmap;
        if (wordPair == null) {

            hasWordPair = false;
            // Only the upper card is cleared; the lower card keeps its previous bitmap.
            bitmap = cardDrawer.renderEmpty();

            // set empty bitmap on the upper card
            getUpperCardView().setImageDrawable(new BitmapDrawable(getResources(), bitmap));

        } else {
            hasWordPair = true;
            bitmap = cardDrawer.render(reversed ? wordPair[1] : wordPair[0]);
            getUpperCardView().setImageDrawable(new BitmapDrawable(getResources(), bitmap));

            bitmap = cardDrawer.render(reversed ? wordPair[0] : wordPair[1]);
            getLowerCardView().setImageDrawable(new BitmapDrawable(getResources(), bitmap));
        }
    }

    public void setTextSize(int size) {
        cardDrawer.setTextSize(size);
    }
}
