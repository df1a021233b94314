/*
 * Shows a push as a floating banner added straight to the WindowManager just below the status bar,
 * with one shared instance at a time. show fills the view, adds it with a slide-in and queues
 * message 0 on MessageHandler after timeOut. That message slides the banner up and calls dismiss,
 * which removes the window and clears instance so the next show builds a new view. Once a touch
 * passes the slop, onInterceptTouchEvent takes the gesture. onTouchEvent then tracks a horizontal
 * or upward drag, moving and fading rootView through animateTo. On release it either swipes the
 * banner away or springs it back and restarts a 2 second timer. Every click ends in dismiss.
 */
package pushx;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.browser.push.PushServiceImpl;
import com.qihoo.browser.push.R;

public class SuspendNotifyView extends LinearLayout implements View.OnClickListener {
    private Context context;
    private final MessageHandler handler;
    private String launchUrl;
    private String rawBody;
    private View rootView;
    private ImageView iconView;
    private TextView titleView;
    private TextView subTitleView;
    private TextView timeView;
    private ImageView closeIcon;
    /**
     * Push id used for reporting; some reports in onClick are skipped when it is null.
     */
    private String statId;
    /**
     * Set by show and compared in dismissByType.
     */
    private int showType;
    private boolean needReport;
    /**
     * Id of the system notification for the same push; a click cancels it and broadcasts it for
     * deletion.
     */
    private int notificationId;
    private float density;
    private String pageType;
    private String pushTone;
    private String pushChannel;
    private static final String TAG = "cl";
    /**
     * Static, and true from the moment the window is added until dismiss; show reads it together
     * with instance.getParent() to decide whether to replace the banner.
     */
    public static boolean isShowing = false;
    /**
     * Distance in pixels a finger must move before a touch counts as a drag, scaled for the screen
     * by ViewConfiguration.
     */
    private final int touchSlop;
    /**
     * Upper bound passed to computeCurrentVelocity, so release speeds never exceed it.
     */
    private final int maxFlingVelocity;
    private final WindowManager windowManager;
    /**
     * Set once onInterceptTouchEvent sees the slop passed; later moves of that gesture are
     * intercepted at once.
     */
    private boolean isDragging = false;
    /**
     * Obtained at the first event that reaches onTouchEvent in a gesture and recycled at up or
     * cancel, so a null tracker marks a gesture's start.
     */
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private int dragState = TouchState.STATE_IDLE; // 三种状态：空闲，水平拖动，垂直push消失
    /**
     * Last offset in pixels applied by updateDrag along the drag axis, negative for left or up.
     * Each drag step animates from it, and release decides from it before it returns to 0.
     */
    private float dragOffset = 0.0F;
    /**
     * Volatile so the double-checked lock in getInstance sees a fully built view; dismiss sets it
     * back to null.
     */
    private static volatile SuspendNotifyView instance;
    private SuspendNotifyView(Context context) {
        this(context, (byte) 0);
    }
    
    /**
     * Inflates the banner layout into this view and sends root and close-icon clicks to onClick.
     * Density is kept for the 74 dp hide distance in MessageHandler.
     */
    private SuspendNotifyView(Context context, byte b) {
        super(context, null);
        this.context = context;
        density = getResources().getDisplayMetrics().density;
        handler = new MessageHandler();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        touchSlop =  ViewConfiguration.get(context).getScaledTouchSlop();
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        LayoutInflater.from(context).inflate(R.layout.push_suspend_layout, this, true);
        rootView = findViewById(R.id.root_view);
        iconView = findViewById(R.id.image_icon);
        rootView.setOnClickListener(this);
        titleView = findViewById(R.id.title);
        subTitleView = findViewById(R.id.sub_title);
        timeView = findViewById(R.id.time);
        closeIcon = findViewById(R.id.close_icon);
        closeIcon.setOnClickListener(this);
    }
    
    /**
     * Double-checked locking builds the view once. The context of that first call stays in use
     * until dismiss clears instance, and the next call then builds a new view.
     */
    public static SuspendNotifyView getInstance(Context context) {
        if (instance == null) {
            synchronized (SuspendNotifyView.class) {
                if (instance == null) {
                    instance = new SuspendNotifyView(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onClick(View view) {
        // A root tap opens the push's target. Any exception there is printed, and the banner is
        // still dismissed because dismiss runs after the try.
        if (view == this.rootView) {
            try {
                Intent targetIntent;
                NotificationManager notificationManager;
                // With a raw news body, the launcher intent is preferred. The body goes to
                // SdkConfig only when no launcher intent exists.
                if (! TextUtils.isEmpty(this.rawBody)) {
                    targetIntent = PushHelper.createLauncherIntent(this.context, pageType);
                    if (targetIntent != null) {
                        this.context.startActivity(targetIntent);
                    } else {
                        try {
                            SdkConfig.handle(this.rawBody);
                        } catch (Exception e) {
                            PushLog.error("NewsPUSH jump", e.getMessage());
                        }
                    }
                    // In this branch the click report is skipped for a null statId.
                    if (this.statId != null) {
                        DottingBridge.onPushClick(this.statId);
                    }
                    // Cancels the system notification with the same id and broadcasts push_delete
                    // carrying it under notification_id, the same key PushNotificationPoster puts
                    // into its news intent.
                    notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(notificationId);
                    Intent intent = new Intent("com.qihoo.browser.push_delete");
                    intent.putExtra("notification_id", notificationId);
                    context.sendBroadcast(intent);
                } else {
                    // Without a raw body the order is: the launcher intent for pageType; else the
                    // infoFromPc page with pending notifications cancelled; else an explicit
                    // shortcut intent to LauncherActivity.
                    targetIntent = PushHelper.createLauncherIntent(this.context, pageType);
                    if (targetIntent == null) {
                        if ("infoFromPc".equals(this.pageType)) {
                            PushServiceImpl.startInfoFromPcPage(getContext(), this.pageType);
                            PushMessageManager.cancelPendingNotifications(this.context);
                        } else {
                            targetIntent = new Intent("com.qihoo.browser.action.SHORTCUT2");
                            targetIntent.setClassName(this.context, "com.qihoo.browser.launcher.LauncherActivity");
                            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
                            // non-activity context.
                            targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // A null launchUrl opens the launcher activity with no data and no URL
                            // extra.
                            if (this.launchUrl != null) {
                                targetIntent.setData(Uri.parse(this.launchUrl));
                                targetIntent.putExtra("flag_push_url", this.launchUrl);
                            }
                            context.startActivity(targetIntent);
                        }
                    } else {
                        context.startActivity(targetIntent);
                    }
                    notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(notificationId);
                    Intent intent = new Intent("com.qihoo.browser.push_delete");
                    intent.putExtra("notification_id", notificationId);
                    context.sendBroadcast(intent);
                    // These two events are sent even when statId is null, unlike in the raw-body
                    // branch.
                    DottingBridge.onPushEventForPushId("Push_onClick_Browser_notification_view_new", this.statId);
                    DottingBridge.onPushClick(this.statId);
                }
                // Sent for both branches, using needReport, pushTone and pushChannel from the
                // latest show call.
                if (this.statId != null) {
                    DottingBridge.reportPushEventWithParams("Push_onClick_Browser_new", statId, needReport, "desktop", pushTone, pushChannel);
                }
                PushSettingManager.getOrCreateInstance().recordPushClick(System.currentTimeMillis());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (view == this.closeIcon) {
            DottingBridge.onPushEventForPushId("push_message_close", this.statId);
        }
        dismiss();
    }

    /**
     * Removing message 0 first keeps a single hide timer, so each call restarts the countdown from
     * timeOut milliseconds.
     */
    private void scheduleDismiss(int timeOut) {
        this.handler.removeMessages(0);
        this.handler.sendEmptyMessageDelayed(0, timeOut);
    }
    
    public View getAnimView() {
        return this.rootView;
    }
    
    /**
     * Removes the timer, then the window, but only while the shared instance is attached. It works
     * on instance rather than this; a second call finds instance null and only clears the timer.
     */
    final void dismiss() {
        this.handler.removeMessages(0);
        if (instance != null && instance.getParent() != null) {
            this.windowManager.removeView(instance);
            isShowing = false;
            instance = null;
        }
    }
    
    public final void dismissByType(int showType) {
        // Nothing happens unless the type matches the show type of the data currently shown.
        if (showType != this.showType) {
            return;
        }
        dismiss();
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.downX = event.getX();
                this.downY = event.getY();
                this.isDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.isDragging) {
                    return true;
                }
                if (Math.abs(event.getX() - this.downX) >= this.touchSlop || Math.abs(event.getY() - this.downY) >= this.touchSlop) {
                    this.isDragging = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.isDragging = false;
                break;
        }
        return false;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        int action = event.getAction();
        // A null tracker means a new gesture. When the down went to a child and the gesture was
        // then intercepted, the first event here is a move, so the start point is reset to it. The
        // timer is cancelled so the banner cannot hide during a drag.
        if (this.velocityTracker == null) {
            this.velocityTracker = VelocityTracker.obtain();
            // 拖动过程中不可DISMISS
            this.handler.removeMessages(0);
            this.velocityTracker.clear();
            this.velocityTracker.addMovement(event);
            this.downX = event.getX();
            this.downY = event.getY();
            this.dragState = TouchState.STATE_IDLE;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.handler.removeMessages(0);
                this.velocityTracker.clear();
                this.velocityTracker.addMovement(event);
                this.downX = event.getX();
                this.downY = event.getY();
                this.dragState = TouchState.STATE_IDLE;
                break;
            case MotionEvent.ACTION_MOVE:
                this.velocityTracker.addMovement(event);
                switch (this.dragState) {
                    case TouchState.STATE_IDLE:
                        // 是垂直还是水平拖动
                        if (Math.abs(x - this.downX) > this.touchSlop) {
                            this.dragState = TouchState.STATE_HORIZONTAL;
                        } else if (Math.abs(y - this.downY) > this.touchSlop) {
                            this.dragState = TouchState.STATE_VERTICAL;
                        }
                        break;
                    case TouchState.STATE_HORIZONTAL:
                        // The offset is the whole distance from the start point, so each move
                        // animates from the previous offset to the new one.
                        updateDrag(x - this.downX, true);
                        break;
                    case TouchState.STATE_VERTICAL:
                        // Only upward offsets move the banner; a downward drag leaves it in place.
                        if (y - this.downY < 0) {
                            updateDrag(y - this.downY, false);
                        }
                        break;
                }
                break;
            // A cancelled gesture ends as a release does.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Units of 1000 give pixels per second, capped at maxFlingVelocity.
                this.velocityTracker.computeCurrentVelocity(1000, this.maxFlingVelocity);
                switch (this.dragState) {
                    case TouchState.STATE_IDLE:// 空闲
                        // A release without a drag restarts the 2 second hide timer that the down
                        // cancelled.
                        handler.sendEmptyMessageDelayed(0, 2000);
                        break;
                    case TouchState.STATE_HORIZONTAL: {
                        int vx = (int) this.velocityTracker.getXVelocity();// 滚动速度（正：向右；负：向左）
                        int alignX;
                        // The speed's size is added in the direction already dragged. With a width
                        // of 1000 the limit is 500: offset 200 with speed 400 gives 600 and swipes
                        // right, while speed 100 gives 300 and springs back.
                        if (this.dragOffset > 0.0F) { // 当前偏移量（往右移动了多少）
                            alignX = (int) (this.dragOffset + Math.abs((float) vx));// 往右移动
                        } else {
                            alignX = (int) (this.dragOffset - Math.abs((float) vx));// 往左移动
                        }
                        // Fade follows the offset over half the width: offset 250 on width 1000
                        // gives 0.5. The negated test also turns NaN, as from 0/0 on a zero-width
                        // view, into 0.
                        float alpha = 1.0F - Math.abs(this.dragOffset) / (this.getWidth() / 2);
                        if (!(alpha >= 0.0F)) {
                            alpha = 0.0F;
                        }
                        if (alignX <= -this.getWidth() / 2) {// 左划，清除
                            // Ending at alpha 0 makes the animation's end handler call dismiss.
                            animateTo(this.dragOffset, -this.getWidth() / 2, alpha, 0.0F, true);
                            break;
                        } else if (alignX <= this.getWidth() / 2) {// 回弹
                            animateTo(this.dragOffset, 0.0F, alpha, 1.0F, true);
                            break;
                        } else {// 右滑，清除
                            animateTo(this.dragOffset, this.getWidth() / 2, alpha, 0.0F, true);
                            break;
                        }
                    }
                    case TouchState.STATE_VERTICAL: {
                        int vy = (int) this.velocityTracker.getYVelocity();
                        int alignY;
                        // An offset of zero or more gives alignY 0, which keeps the banner and
                        // restarts the timer. Otherwise the upward speed is added: height 90 gives
                        // a limit of -60, so offset -30 with speed 50 gives -80 and dismisses.
                        if (this.dragOffset >= 0.0F) {
                            alignY = 0;
                        } else {
                            alignY = (int) (this.dragOffset - Math.abs((float) vy));
                        }
                        float alpha = 1.0F - Math.abs(this.dragOffset) / (this.getHeight() * 2 / 3);
                        if (!(alpha >= 0.0F)) {
                            alpha = 0.0F;
                        }
                        if (alignY <= -this.getHeight() * 2 / 3) {// 上滑，清除
                            animateTo(this.dragOffset, -this.getHeight() * 2 / 3, alpha, 0.0F, false);
                            break;                    
                        } else if (alignY < 0) {// 回弹，停留
                            animateTo(this.dragOffset, 0.0F, alpha, 1.0F, false);// 回弹
                        } else {// 放在了下面，停留
                            this.handler.sendEmptyMessageDelayed(0, 2000);// 停留2s之后消失
                        }
                        break;
                    }
                }
                // The animations have already captured their start values, so the state can reset
                // for the next gesture.
                this.dragOffset = 0.0F;
                this.dragState = TouchState.STATE_IDLE; // 恢复拖动状态
                if (this.velocityTracker != null) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }
                break;
        }
        return super.onTouchEvent(event);
    }
    
    /**
     * range is the offset at which the banner is fully faded: half the width for horizontal, two
     * thirds of the height for vertical. dragOffset is updated only after the animation starts
     * from it.
     */
    private void updateDrag(float offset, boolean leftOrRight) {
        int range = leftOrRight ? this.getWidth() / 2 : this.getHeight() * 2 / 3;
        float alpha = 1.0F - Math.abs(dragOffset) / range;
        float nextAlpha = 1.0F - Math.abs(offset) / range;
        animateTo(this.dragOffset, offset, alpha, nextAlpha, leftOrRight);
        this.dragOffset = offset;
    }
    
    /**
     * Moves and fades the shared instance's root rather than this view's, so it does nothing once
     * dismiss has cleared instance. Translation and alpha play together at the animator's default
     * duration.
     */
    private void animateTo(float from, float to, float fromAlpha, float toAlpha, boolean leftOrRight) {
        if (instance == null) {
            return;
        }
        Animator translationAni = ObjectAnimator.ofFloat(instance.rootView, leftOrRight ? "translationX" : "translationY", new float[]{from, to});
        Animator alphaAni = ObjectAnimator.ofFloat(instance.rootView, "alpha", new float[]{fromAlpha, toAlpha});
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(translationAni, alphaAni);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animator) {
                // Only the end values 0 and 1 have effects: fully transparent dismisses, and fully
                // opaque restarts the 2 second timer once no drag is on. Intermediate drag steps do
                // neither, even one back over the drag's start.
                if (toAlpha == 0.0F) {
                    dismiss();
                } else if (toAlpha == 1.0F && dragState == TouchState.STATE_IDLE) {
                    handler.sendEmptyMessageDelayed(0, 2000);
                }
            }
        });
        animatorSet.start();
    }

    /**
     * Shows one push or updates the one on screen. An attached banner is dismissed first; if
     * isShowing is set with none attached, the call returns without showing. With instance null,
     * getInstance builds a view and show runs again on it, taking the update branch.
     */
    public final void show(final Context context, int showType, Bitmap iconBmp, String title, String subTitle, String launchUrl,
                           String time, String statId, int notificationId, String rawBody, boolean needReport,
                           final int timeOut, String pageType, String pushTone, String pushChannel) {

        try {
            if (isShowing) {
                if (instance != null && instance.getParent() != null) {// 正在显示PUSH
                    dismiss();// 直接消失
                } else {
                    return;// 不可显示通知栏
                }
            }
            if (instance == null) {
                getInstance(context).show(context, showType, iconBmp, title,
                        subTitle, launchUrl, time, statId,
                        notificationId, rawBody, needReport, timeOut, pageType, pushTone, pushChannel);
                return;
            } else {
                // Every call reports a show, even when it only refreshes a banner already on
                // screen.
                PushLog.info(TAG, "updateData " + title);
                this.launchUrl = launchUrl;
                this.rawBody = rawBody;
                iconView.setImageBitmap(iconBmp);
                titleView.setText(title);
                subTitleView.setText(subTitle);
                timeView.setText(time);
                this.statId = statId;
                this.showType = showType;
                this.needReport = needReport;
                this.notificationId = notificationId;
                this.pageType = pageType;
                this.pushTone = pushTone;
                this.pushChannel = pushChannel;
                DottingBridge.onPushShow(this.statId);
                DottingBridge.reportPushEventWithParams("Push_show_Browser_new", statId, needReport, "desktop", pushTone, pushChannel);
                if (getParent() == null) {// 窗体尚未添加
                    // Not focusable, so keys stay with the window below; not touch modal, so
                    // touches outside the banner pass through. TYPE_TOAST is used from KitKat on,
                    // and the system alert type before it.
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
                    } else {
                        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                    }
                    layoutParams.format = PixelFormat.TRANSLUCENT;
                    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    layoutParams.x = 0;
                    // y is the status bar height, so the full-width banner sits just below the
                    // status bar.
                    layoutParams.y = ResourceUtil.getStatusBarHeight(context);
                    layoutParams.alpha = 1.0f;
                    ((WindowManager) context.getSystemService(
                            Context.WINDOW_SERVICE)).addView(this, layoutParams);
                    // Slides in from 64 dp above over 300 ms, then the hide timer starts and
                    // isShowing is set.
                    ObjectAnimator translationY =
                            ObjectAnimator.ofFloat(getAnimView(), "translationY",
                                    new float[]{
                                            -64.0f * context.getResources().getDisplayMetrics().density, 0.0f});
                    translationY.setDuration(300);
                    translationY.setInterpolator(new DecelerateInterpolator());
                    translationY.start();
                    scheduleDismiss(timeOut);
                    isShowing = true;
                } else {// 已经显示
                    // Already attached: only the timer restarts, now from the new timeOut.
                    scheduleDismiss(timeOut);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            PushSettingManager settings = PushSettingManager.getOrCreateInstance();
            try {
                settings.pushPrefs.edit().putBoolean("support_notification_view", false).apply();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }
    
    /**
     * The no-argument Handler binds to the looper of the thread that built the view. Message 0 is
     * the hide timer: it slides the attached banner up 74 dp over 200 ms and then dismisses it.
     */
    final class MessageHandler extends Handler {
        private MessageHandler() {
        }
        
        @Override
        public final void handleMessage(Message message) {
            if (message.what == 0) {
                if (instance != null && instance.getParent() != null) {
                    ObjectAnimator hideAnimator = ObjectAnimator.ofFloat(instance.rootView, "translationY", new float[]{0.0f, density * -74.0f});
                    hideAnimator.addListener(new AnimatorListenerAdapter() {
                        public final void onAnimationEnd(Animator animator) {
                            // A timer queued while the slide ran is dropped before the window is
                            // removed.
                            handler.removeMessages(0);
                            dismiss();
                        }
                    });
                    hideAnimator.setDuration(200);
                    hideAnimator.setInterpolator(new DecelerateInterpolator());
                    hideAnimator.start();
                }
            }
        }
    }
    /**
     * Int constants for dragState; values returns a copy, so callers cannot change the shared
     * array.
     */
    static final class TouchState {
        public static final int STATE_IDLE = 1;
        public static final int STATE_HORIZONTAL = 2;
        public static final int STATE_VERTICAL = 3;
        private static final int[] STATE_VALUES = new int[]{STATE_IDLE, STATE_HORIZONTAL, STATE_VERTICAL};
        public static int[] values() {
            return STATE_VALUES.clone();
        }
        protected TouchState() {
        }
    }
}
