/*
 * Keeps a stack of chat fragments, each in its own child frame, with a gradient shadow view just
 * left of the top frame's edge. pushChat adds a frame and fragment and slides it in from the
 * right. Back or a rightward swipe slides the top frame out, and when that slide ends at full
 * width popTopChat removes the fragment and frame and shows the chat beneath. chatStack holds one
 * token per frame, in the same order as the frames, and frame ids run in sequence so the frame
 * below can be found by id minus one. isAnimating and isPopping are shared by the animator
 * callbacks and the touch handlers, and touches are swallowed while a slide runs.
 */
package com.lorvalix.view.chat.chatfrag;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.chat.action.ChatListFragment;
import app.chat.cursor.CursorCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;

import java.util.Stack;

public class ChatListFragmentStackView extends FrameLayout implements Animator.AnimatorListener
{
    /**
     * Width of the shadow strip, and also the offset that keeps the shadow just outside the top
     * frame's left edge.
     */
    public final int gradientWidth = (int)getResources().getDimension(R.dimen.default_half_gap);

    public ImageView shadowView;
    /**
     * topFrame holds the top chat's fragment; underlayFrame is the frame directly below it, whose
     * foreground dims as the top frame covers it.
     */
    public FrameLayout topFrame = null, underlayFrame;

    public final FragmentManager fragmentManager;

    /**
     * The top of the stack is the chat on screen; the bottom entry is never popped.
     */
    public final Stack<Token> chatStack = new Stack<>();

    @Override
    public void onAnimationRepeat(Animator animator)
    {

    }

    @Override
    public void onAnimationEnd(Animator animator)
    {
        // Pops only if the top frame reached full width, so a slide back to 0 ends without
        // popping; after a cancel, isAnimating is already false, so a cancelled slide never pops
        // here.
        if (isAnimating && topFrame.getTranslationX() == getWidth())
            popTopChat();

        isAnimating = false;
        animatorSet = null;
    }

    @Override
    public void onAnimationCancel(Animator animator)
    {
        // AnimatorSet calls onAnimationCancel before onAnimationEnd, so clearing isAnimating here
        // stops the end callback from popping.
        isAnimating = false;
        animatorSet = null;
    }

    @Override
    public void onAnimationStart(Animator animator)
    {
        isAnimating = true;
    }

    public void reset()
    {
    }

    public void forwardIntent(Intent intent)
    {
        // The target chat comes from the "ChatId" extra; nothing happens if no fragment is tagged
        // with it.
        Token chatId = ActivityLauncher.parseJid(intent.getStringExtra("ChatId"));
        ChatListFragment fragment = getChatFragment(chatId);
        if (fragment != null)
            fragment.chatAdapter.handleRefreshIntent(intent);
    }

    public boolean handleBack(boolean animate)
    {
        // The top chat is refreshed even when nothing gets popped.
        CursorCentral.refreshChat(getTopChatId(), false);

        // With one chat or none, false is returned so the caller can handle back itself.
        if (chatStack.size() > 1)
        {
            if (animate)
                animateSlide(true);
            else
                popTopChat();
            return true;
        }

        return false;
    }

    public ChatListFragment getChatFragment(Token chatId)
    {
        // Fragments are tagged with chatId.toString() in pushChat.
        return chatId == null ? null : (ChatListFragment)fragmentManager.findFragmentByTag(chatId.toString());
    }

    public Token[] getChatStack()
    {
        // Bottom-first order, so restoreChatStack pushes the tokens back in their original order.
        return chatStack.toArray(new Token[chatStack.size()]);
    }

    public ChatListFragment getTopChatFragment()
    {
        return getChatFragment(getTopChatId());
    }

    public Token getTopChatId()
    {
        return chatStack.isEmpty() ? null : chatStack.peek();
    }

    /**
     * The old top becomes the underlay. The shadow is brought to the front before the new frame is
     * added, so it sits between the old frame and the new one.
     */
    private FrameLayout getFrame()
    {
        if (topFrame != null)
            this.underlayFrame = topFrame;

        shadowView.bringToFront();
        shadowView.setTranslationX(-gradientWidth);

        FrameLayout frame = new FrameLayout(getContext());
        // The shadow is always a child, so the first frame gets id 2001, the next 2002, and so on;
        // popping removes only the highest, so the ids stay consecutive.
        frame.setId(getChildCount() + 2000);
        // The dimming foreground starts fully transparent; setInnerTranslation raises it only on
        // the underlay.
        frame.setForeground(new ColorDrawable(getResources().getColor(R.color.bkg_transparent_5)));
        frame.getForeground().setAlpha(0);
        this.topFrame = frame;
        addView(topFrame);

        return topFrame;
    }

    @SuppressLint("ResourceType")
    public final boolean popTopChat()
    {
        // Cleared first so finishPendingPop cannot pop this chat a second time.
        isPopping = false;

        if (chatStack.size() > 1)
        {
            Token chatId = chatStack.pop();

            ChatListFragment fragment = (ChatListFragment)fragmentManager.findFragmentByTag(chatId.toString());
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // op 3: remove the fragment
            transaction.remove(fragment);
            // commitAllowingStateLoss still commits after the activity has saved its state, where
            // commit would throw; pops can come from animation callbacks at any time.
            transaction.commitAllowingStateLoss();

            removeView(topFrame);
            // The underlay becomes the top, and its dimming is cleared because nothing covers it
            // now.
            topFrame = underlayFrame;
            topFrame.getForeground().setAlpha(0);

            // The new underlay is the frame created just before the new top, e.g. new top id 2002
            // finds 2001.
            underlayFrame = (FrameLayout)findViewById(topFrame.getId() - 1);
            shadowView.setTranslationX(-gradientWidth);

            chatId = chatStack.peek();
            fragment = (ChatListFragment)fragmentManager.findFragmentByTag(chatId.toString());
            transaction = fragmentManager.beginTransaction();
            // The revealed chat is refreshed and its input restored, since pushChat paused it when
            // it was covered.
            fragment.refreshList();
            fragment.setupInputHelper();
            // op 5: show the fragment
            transaction.show(fragment);
            transaction.commitAllowingStateLoss();

            // Runs the remove and show now instead of on a later main-thread pass.
            fragmentManager.executePendingTransactions();
            return true;
        }
        else
            return false;
    }

    /**
     * isPopping records whether the current slide goes out to full width (true) or back to 0
     * (false).
     */
    public boolean isAnimating = false, isPopping = false;

    public AnimatorSet animatorSet = null;

    /**
     * The new top frame slides from the right edge to 0 over 250 ms. Any running set is cancelled
     * first, and its cancel callback clears the animation state.
     */
    public final synchronized void animateSlideIn()
    {
        if (animatorSet != null)
            animatorSet.cancel();

        animatorSet = new AnimatorSet();
        animatorSet.addListener(this);
        animatorSet.setDuration(250);

        ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(topFrame, "alpha", .6f, 1f);
        fadeAnimator.setDuration(125);
        // The fade runs on its own, outside the set, so the listener is not told about it.
        fadeAnimator.start();

        // ObjectAnimator drives "innerTranslation" through setInnerTranslation, so the shadow and
        // underlay dimming track the frame.
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(topFrame, "translationX", (float)getWidth(), 0),
                ObjectAnimator.ofFloat(this, "innerTranslation", (float)getWidth(), 0));

        animatorSet.start();
    }

    /**
     * Slides from the current drag position either out to full width (pop) or back to 0;
     * onAnimationEnd pops only in the first case.
     */
    public final synchronized void animateSlide(boolean isPopping)
    {
        if (animatorSet != null)
            animatorSet.cancel();

        animatorSet = new AnimatorSet();
        animatorSet.addListener(this);
        animatorSet.setDuration(250);

        this.isPopping = isPopping;

        if (isPopping)
        {
            ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(topFrame, "alpha", 1f, .6f);
            fadeAnimator.setDuration(125);
            fadeAnimator.start();

            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(topFrame, "translationX", topFrame.getTranslationX(), (float)getWidth()),
                    ObjectAnimator.ofFloat(this, "innerTranslation", topFrame.getTranslationX(), (float)getWidth()));
        }
        else
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(topFrame, "translationX", topFrame.getTranslationX(), 0),
                    ObjectAnimator.ofFloat(this, "innerTranslation", topFrame.getTranslationX(), 0));

        animatorSet.start();
    }

    public void setInnerTranslation(float innerTranslation)
    {
        shadowView.setTranslationX(innerTranslation - gradientWidth);

        if (underlayFrame != null)
        {
            // Dimming falls as the top frame moves right: with width 1000, translation 0 gives
            // 255, 500 gives 127, and 1000 gives 0.
            int alpha = (int)(255 - innerTranslation / getWidth() * 255);
            underlayFrame.getForeground().setAlpha(alpha);
        }
    }

    public void restoreChatStack(Bundle savedInstanceState)
    {
        // One empty frame is created per token, in the same order pushChat would, so the frames
        // get the same consecutive ids they had when saved.
        Token[] activeChatStack = ActivityLauncher.parseIds(savedInstanceState.getStringArray("chatStack"));

        if (activeChatStack != null)
        {
            for (Token chatId : activeChatStack)
            {
                getFrame();
                chatStack.push(chatId);
            }
            if (!chatStack.isEmpty())
                SyncService.INSTANCE.recentChatCentral.setSelectedChat(chatStack.peek());
        }
    }

    public void finishPendingPop()
    {
        // Only a running pop slide is finished early: the cancel clears isAnimating so the end
        // callback won't pop, and the pop is then done at once.
        if (isAnimating && isPopping)
        {
            animatorSet.cancel();
            popTopChat();
        }
    }

    public void saveChatStack(Bundle savedInstanceState)
    {
        savedInstanceState.putStringArray("chatStack", ActivityLauncher.toIdStrings(getChatStack()));
    }

    public boolean pushChat(Token chatId, ChatListFragment fragment)
    {
        // Returns false for a null id or for the chat already on top, so re-pushing it adds
        // nothing.
        if (chatId != null && (chatStack.isEmpty() || !Token.equalsNullSafe(chatStack.peek(), chatId)))
        {
            if (!chatStack.isEmpty())
            {
                ChatListFragment currentFragment = getTopChatFragment();

                if (currentFragment != null)
                {
                    // The chat being covered is paused and its receiver unregistered; popTopChat
                    // sets it up again when it is revealed.
                    currentFragment.onPauseChat();
                    currentFragment.unregisterReceiver();
                }
            }

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            chatStack.add(chatId);

            FrameLayout frame = getFrame();
            // The tag is what getChatFragment and popTopChat look up.
            fragmentTransaction.add(frame.getId(), fragment, chatId.toString());
            fragmentTransaction.commitAllowingStateLoss();

            // The first chat appears without a slide.
            if (chatStack.size() > 1)
                animateSlideIn();
            return true;
        }

        return false;
    }

    public ChatListFragmentStackView(Context context)
    {
        this(context, null);
    }

    public ChatListFragmentStackView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ChatListFragmentStackView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // The context must be a FragmentActivity, or the cast throws ClassCastException.
        fragmentManager = ((FragmentActivity)context).getSupportFragmentManager();

        Context subContext = getContext();
        shadowView = new ImageView(subContext);
        shadowView.setBackgroundResource(R.drawable.gradient_line_left);
        shadowView.setLayoutParams(new FrameLayout.LayoutParams(gradientWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        // The shadow is the first child, so a child count above 2 means at least two chat frames.
        addView(shadowView);

        ViewConfiguration configuration = ViewConfiguration.get(subContext);
        // Five times the system slop, so a swipe must travel well past a normal scroll before it
        // takes over.
        touchSlop = configuration.getScaledTouchSlop() * 5;
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public VelocityTracker velocityTracker;
    public float touchStartX;
    public int touchSlop, minFlingVelocity, maxFlingVelocity;
    public boolean isDragging;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // While a slide runs, every event is intercepted so the chat views get none.
        if (isAnimating)
            return true;
        else if (getChildCount() > 2)
        {
            if (ev.getAction() == MotionEvent.ACTION_MOVE && isDragging)
                return true;

            switch (ev.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    touchStartX = ev.getX();

                    if (velocityTracker == null)
                        velocityTracker = VelocityTracker.obtain();
                    else
                        velocityTracker.clear();

                    velocityTracker.addMovement(ev);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Either direction starts a drag here; onTouchEvent only moves the frame for
                    // rightward distance.
                    if (Math.abs(ev.getX() - touchStartX) > touchSlop)
                    {
                        isDragging = true;

                        if (velocityTracker == null)
                            velocityTracker = VelocityTracker.obtain();

                        velocityTracker.addMovement(ev);
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    isDragging = false;

                    if (velocityTracker != null)
                    {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    break;
            }

            // Once dragging, events are intercepted and the chat views receive a cancel.
            return isDragging;
        }
        else
            return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (isAnimating)
            return true;
        else if (getChildCount() > 2)
        {
            if (velocityTracker == null)
                velocityTracker = VelocityTracker.obtain();

            switch (ev.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    if (isDragging)
                    {
                        if (velocityTracker == null)
                            velocityTracker = VelocityTracker.obtain();
                        else
                            velocityTracker.clear();

                        velocityTracker.addMovement(ev);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Distance from where the finger went down in onInterceptTouchEvent.
                    float translationX = ev.getX() - touchStartX;

                    if (!isDragging)
                    {
                        if (translationX > touchSlop)
                            isDragging = true;
                    }

                    if (isDragging)
                    {
                        // Subtracting the slop keeps the frame from jumping: slop 40 and a 100 px
                        // move give 60; negative values are clamped to 0.
                        translationX -= touchSlop;
                        if (!(translationX >= 0))
                            translationX = 0;

                        topFrame.setTranslationX(translationX);
                        setInnerTranslation(translationX);
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Set before the slide starts so events are swallowed at once;
                    // onAnimationStart sets it as well.
                    isAnimating = true;
                    isDragging = false;

                    // Velocity in pixels per second, capped at the maximum fling speed.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

                    float xVelocity = velocityTracker.getXVelocity(0);

                    // A fast fling pops if it goes right and stays otherwise; a slow release pops
                    // once the frame has moved at least 45% of the width, e.g. 450 of 1000.
                    if (Math.abs(xVelocity) > minFlingVelocity)
                        animateSlide(xVelocity > 0);
                    else
                        animateSlide(topFrame.getTranslationX() >= getWidth() * .45f);
                    break;
            }

            if (velocityTracker != null)
                velocityTracker.addMovement(ev);

            return true;
        }
        else
            return false;
    }
}
