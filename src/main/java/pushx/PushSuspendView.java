/*
 * Shows one push message as a floating banner at the top of the screen, in a window added through
 * WindowManager, and handles taps, swipes and auto-dismissal. show fills the views and either adds
 * the window with a slide-in or, if it is already attached, only restarts the dismiss timer;
 * DismissHandler's message 0 slides the banner up and removes it. onInterceptTouchEvent hands
 * drags past touch slop to onTouchEvent, which moves and fades the root view and on release either
 * flies it off and dismisses or springs it back and rearms the timer. The static instance and
 * isShowing are shared; dismiss clears both, so the next show builds a new view.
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

public class PushSuspendView extends LinearLayout implements View.OnClickListener{
    /**
     * Set true only after the window is added in show and false only in dismiss; show reads it to
     * decide whether to replace a visible banner.
     */
    public static boolean isShowing = false;
    private static final String TAG = "cl";
    /**
     * volatile for the double-checked locking in getInstance; dismiss sets it back to null.
     */
    private static volatile PushSuspendView instance;

    /**
     * These fields are copied from the latest show call and read by onClick.
     */
    private boolean isNews;
    private String url;
    private String actionUrl;
    private String statsId;
    /**
     * Matched by dismissById.
     */
    private int messageId;
    private int notificationId;
    private String intentData;
    private String channel;
    private String extra;

    private boolean dragging = false;
    /**
     * Offset last applied along the drag axis, in pixels; negative means up or left. Reset to 0
     * when the gesture ends.
     */
    private float dragOffset = 0;
    /**
     * Chosen once per gesture by the first axis whose movement passes touchSlop.
     */
    private int dragState = DragState.NONE;
    /**
     * Message 0 on this handler is the pending auto-dismiss; scheduleDismiss, touches and dismiss
     * remove or replace it.
     */
    private final DismissHandler handler;
    private final WindowManager windowManager;
    /**
     * Scales the dp distances of the slide animations into pixels.
     */
    private float density;
    //拖动寻敏度例值
    private final int touchSlop;
    //惯性,速度检测例值
    private final int maxFlingVelocity;
    //用來计算速度对象
    private VelocityTracker velocityTracker;
    /**
     * Where the current gesture started; onTouchEvent overwrites them when it first sees a
     * gesture, so drag offsets count from that point.
     */
    private float downX, downY;
    private View rootView;
    private Context context;
    //显示图片
    private ImageView iconView;
    //标题
    private TextView titleView;
    //内容标题
    private TextView subTitleView;
    //时间
    private TextView timeView;
    //关闭
    private ImageView closeIcon;

    static final class DragState
    {
        public static final int NONE = 1;
        public static final int HORIZONTAL = 2;
        public static final int VERTICAL = 3;
    }

    final class DismissHandler extends Handler {
        private DismissHandler() {
        }

        public final void handleMessage(Message msg) {
            // Other messages are ignored, and nothing happens once the banner is dismissed or no
            // longer in a window.
            if (msg.what == 0 && instance != null && instance.getParent() != null) {
                // Slides up by 74 dp, e.g. 222 px at density 3, and removes the window whether the
                // slide ends or is cancelled.
                final ObjectAnimator anim = ObjectAnimator
                        .ofFloat(instance.rootView, "translationY", 0, -74 * density);
                anim.addListener(new AnimatorListenerAdapter() {
                    public final void onAnimationCancel(Animator animation) {
                        dismiss();
                    }

                    public final void onAnimationEnd(Animator animation) {
                        dismiss();
                    }
                });
                anim.setDuration(200);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.start();
            }
        }
    }

    private PushSuspendView(Context context) {
        this(context, (byte) 0);
    }

    private PushSuspendView(Context context, byte b) {
        super(context, null);
        this.context = context;
        //屏幕密度
        this.density = getResources().getDisplayMetrics().density;
        this.handler = new DismissHandler();
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        // Inflates into this layout, so the findViewById calls below search the inflated views.
        LayoutInflater.from(context).inflate(R.layout.push_suspend_layout, this, true);
        this.rootView = findViewById(R.id.root_view);
        this.iconView = findViewById(R.id.image_icon);
        this.rootView.setOnClickListener(this);
        this.titleView = findViewById(R.id.title);
        this.subTitleView = findViewById(R.id.sub_title);
        this.timeView = findViewById(R.id.time);
        this.closeIcon = findViewById(R.id.close_icon);
        this.closeIcon.setOnClickListener(this);
    }

    /**
     * The context of the call that creates the instance is kept until dismiss clears it; later
     * calls get the same view whatever context they pass.
     */
    public static PushSuspendView getInstance(Context context) {
        if (instance == null) {
            synchronized (PushSuspendView.class) {
                if (instance == null) {
                    instance = new PushSuspendView(context);
                }
            }
        }
        return instance;
    }

    public void onClick(View view) {
        // A tap on the banner body. With an actionUrl it opens the intent built from intentData
        // or, if none is built, the actionUrl itself; without one it falls back to the
        // info-from-PC page or the browser launcher with the url.
        if (view == this.rootView) {
            try {
                if (!TextUtils.isEmpty(actionUrl)) {
                    Intent intent = IntentBuilder.build(this.context, this.intentData);
                    if (intent != null) {
                        this.context.startActivity(intent);

                    } else {
                        try {
                            UrlOpener.open(actionUrl);
                        } catch (Exception e) {
                            Logger.logError("NewsPUSH jump", e.getMessage());
                        }
                    }

                    // The click is reported only when the banner carries a stats id.
                    if (this.statsId != null) {
                        StatsReporter.reportClick(this.statsId);
                    }
                    //移除
                    ((NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE))
                            .cancel(this.notificationId);
                    // After the system notification with the same id is cancelled, a push_delete
                    // broadcast carries that id to any registered receiver.
                    Intent deleteIntent = new Intent("com.qihoo.browser.push_delete");
                    deleteIntent.putExtra("notification_id", this.notificationId);
                    this.context.sendBroadcast(deleteIntent);
                } else {
                    Intent launchIntent = IntentBuilder.build(this.context, this.intentData);
                    if (launchIntent == null) {
                        // The literal intentData "infoFromPc" opens that page and records the
                        // opening; any other intentData that builds no intent launches
                        // LauncherActivity.
                        if ("infoFromPc".equals(this.intentData)) {
                            PushServiceImpl.startInfoFromPcPage(getContext(), intentData);
                            PushNotifier.onInfoFromPcOpened(this.context);
                        } else {
                            Intent shortcutIntent = new Intent("com.qihoo.browser.action.SHORTCUT2");
                            shortcutIntent.setClassName(this.context, "com.qihoo.browser.launcher.LauncherActivity");
                            // Required because context may not be an activity, and an activity
                            // started from another kind of context needs a new task.
                            shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Without a url the launcher starts with only the SHORTCUT2 action.
                            if (url != null) {
                                shortcutIntent.setData(Uri.parse(this.url));
                                shortcutIntent.putExtra("flag_push_url", url);
                            }
                            this.context.startActivity(shortcutIntent);
                        }
                    } else {
                        this.context.startActivity(launchIntent);
                    }
                    //取消通知
                    ((NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE))
                            .cancel(this.notificationId);
                    Intent deleteIntent = new Intent("com.qihoo.browser.push_delete");
                    deleteIntent.putExtra("notification_id", this.notificationId);
                    this.context.sendBroadcast(deleteIntent);

                    // Unlike in the other branch, these two reports run even when statsId is null.
                    StatsReporter.reportEvent("Push_onClick_Browser_notification_view_new", this.statsId);

                    StatsReporter.reportClick(this.statsId);
                }
                if (this.statsId != null) {
                    StatsReporter.reportPushEvent("Push_onClick_Browser_new", this.statsId,this.isNews,"desktop",channel,extra);
                }
                // The click time is recorded on both tap branches, after the statistics.
                PushPrefs.getInstance().saveLastClickTime(System.currentTimeMillis());
            }catch (Exception e) {
                // Any failure while opening the target is printed, and the banner still closes
                // below.
                e.printStackTrace();
            }
        } else if (view == this.closeIcon) {
            StatsReporter.reportEvent("push_message_close", this.statsId);
        }
        // Every click, on the body, the close icon or anything else that forwards here, ends by
        // removing the banner.
        dismiss();
    }

    private void scheduleDismiss(int delay) {
        // Removing first keeps at most one pending dismiss, so a new delay replaces the old one
        // instead of adding to it.
        this.handler.removeMessages(0);
        this.handler.sendEmptyMessageDelayed(0, delay);
    }

    public View getAnimView() {
        return this.rootView;
    }

    /**
     * Acts on the shared instance, not necessarily this object. When there is no instance or it is
     * not in a window, only the timer is dropped and isShowing is left as it is.
     */
    final void dismiss() {
        this.handler.removeMessages(0);
        if (instance != null && instance.getParent() != null) {
            this.windowManager.removeView(instance);
            isShowing = false;
            instance = null;
        }
    }

    public final void dismissById(int id) {
        // Other ids are ignored, so only the banner for the given message closes.
        if (id != this.messageId) {
            return;
        }
        dismiss();
    }

    /**
     * Returning true takes the gesture from the body and close icon, so a drag never becomes a
     * click: the children get a cancel and this view's onTouchEvent receives the rest.
     */
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //按下
                this.downX = motionEvent.getX();
                this.downY = motionEvent.getY();
                // A drag taken over earlier never showed this view its up, so a new gesture starts undragged.
                this.dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                //移动
                if (this.dragging) {
                    return true;
                }
                // Movement within touchSlop on both axes leaves the touch to the children, so taps
                // still reach onClick.
                if (Math.abs(motionEvent.getX() - this.downX) < this.touchSlop && Math.abs(motionEvent.getY() - this.downY) < this.touchSlop) {
                    return false;
                }
                this.dragging = true;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                //抬起
                this.dragging = false;
                return false;
            default:
                return false;
        }
    }

    public boolean onTouchEvent(MotionEvent motionEvent) {
        //当前X
        float x = motionEvent.getX();
        //当前Y
        float y = motionEvent.getY();
        int motionEventAction = motionEvent.getAction();
        // A null tracker marks the first event of a gesture seen here. When the gesture was taken
        // from a child, that is a later event rather than the down, so the gesture is started from
        // this point and the dismiss timer is stopped while the finger is down.
        if (this.velocityTracker == null) {
            this.velocityTracker = VelocityTracker.obtain();
            this.handler.removeMessages(0);
            this.velocityTracker.clear();
            this.velocityTracker.addMovement(motionEvent);
            this.downX = motionEvent.getX();
            this.downY = motionEvent.getY();
            this.dragState = DragState.NONE;
        }
        switch (motionEventAction) {
            case MotionEvent.ACTION_DOWN:
                this.handler.removeMessages(0);
                this.velocityTracker.clear();
                this.velocityTracker.addMovement(motionEvent);
                this.downX = motionEvent.getX();
                this.downY = motionEvent.getY();
                this.dragState = DragState.NONE;
                break;
            // A cancelled gesture ends as a release does.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                //移动速度
                this.velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int yVelocity;
                int xVelocity;
                // Velocities are now in pixels per second, capped at the system's maximum fling
                // speed, and the release is handled by the axis the gesture chose.
                switch (this.dragState) {
                    case DragState.VERTICAL:
                        //手指向上移动速度
                        yVelocity = (int) this.velocityTracker.getYVelocity();
                        int targetY;
                        if (this.dragOffset >= 0.0f) {
                            targetY = 0;
                        } else {
                            targetY = (int) (this.dragOffset - Math.abs(yVelocity));
                        }
                        // The alpha reached at release, e.g. offset -50 against a 200 limit gives
                        // 0.75.
                        float dragOffsetPct = 1.0F - (Math.abs(this.dragOffset) / (getHeight() * 2 / 3));

                        // Written as a negated test so that NaN, from a view with zero height, is
                        // clamped to 0 along with negative values.
                        if (!(dragOffsetPct >= 0.0f)) {
                            dragOffsetPct = 0.0F;
                        }
                        if (targetY <= -(getHeight() * 2 / 3)) {
                            animateTo(this.dragOffset, -(getHeight() * 2 / 3), dragOffsetPct, 0.0f, false);
                            break;
                        }
                        if (targetY < 0) {
                            animateTo(this.dragOffset, 0.0f, dragOffsetPct, 1.0f, false);
                            break;
                        }
                        // There is no upward offset, so the banner stays and only the 2-second
                        // timer restarts.
                        handler.sendEmptyMessageDelayed(0, 2000L);
                        break;
                    case DragState.HORIZONTAL:
                        // xVelocity is reused as a projected landing point: the offset pushed
                        // further in its own direction by the speed, whatever the velocity's sign.
                        // With width 1000 the limit is 500: offset 100 at speed 600 gives 700, so
                        // the banner flies right and is dismissed; offset -100 at speed 200 gives
                        // -300, so it returns to the centre.
                        xVelocity = (int) this.velocityTracker.getXVelocity();
                        if (this.dragOffset > 0.0f) {
                            xVelocity = (int) (this.dragOffset + Math.abs(xVelocity));
                        } else {
                            xVelocity = (int) (this.dragOffset - Math.abs(xVelocity));
                        }
                        dragOffsetPct = 1.0f - (Math.abs(this.dragOffset) / (getWidth() / 2));
                        if (!(dragOffsetPct >= 0.0f)) {
                            dragOffsetPct = 0.0F;
                        }
                        if (xVelocity <= -getWidth() / 2) {
                            //屏幕左边
                            animateTo(this.dragOffset, -getWidth() / 2, dragOffsetPct, 0.0f, true);
                            break;
                        } else if (xVelocity <= getWidth() / 2) {
                            //屏幕中间
                            animateTo(this.dragOffset, 0.0f, dragOffsetPct, 1.0f, true);
                            break;
                        } else {
                            //屏幕右边
                            animateTo(this.dragOffset, getWidth() / 2, dragOffsetPct, 0.0f, true);
                            break;
                        }
                    case DragState.NONE:
                        // A tap or hold that never passed touchSlop only restarts the timer that
                        // was removed when the gesture began.
                        handler.sendEmptyMessageDelayed(0, 2000L);
                        break;
                }
                // Clearing the state and recycling the tracker makes the next event start a fresh
                // gesture.
                this.dragOffset = 0.0F;
                this.dragState = DragState.NONE;
                if (this.velocityTracker != null) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                this.velocityTracker.addMovement(motionEvent);
                switch (this.dragState) {
                    case DragState.NONE:
                        // Horizontal is tested first, so a diagonal move past the slop on both
                        // axes drags sideways.
                        if (Math.abs(x - this.downX) > this.touchSlop) {
                            this.dragState = DragState.HORIZONTAL;
                            break;
                        }
                        if (Math.abs(y - this.downY) > this.touchSlop) {
                            this.dragState = DragState.VERTICAL;
                            break;
                        }
                        break;
                    case DragState.HORIZONTAL:
                        drag(x - this.downX, true);
                        break;
                    case DragState.VERTICAL:
                        // Only upward movement drags; moving down leaves the banner where it last
                        // was.
                        if (y - this.downY < 0.0f) {
                            drag(y - this.downY, false);
                            break;
                        }
                        break;
                }
        }
        return super.onTouchEvent(motionEvent);
    }

    private void drag(float offset, boolean horizontal) {
        int range;
        if (horizontal) {
            range = getWidth() / 2;
        } else {
            range = getHeight() * 2 / 3;
        }
        // Alpha falls linearly with distance: with range 500, a move from 100 to 250 animates
        // alpha from 0.8 to 0.5.
        float origAlpha = 1.0f - (Math.abs(this.dragOffset) / range);
        float alpha = 1.0f - (Math.abs(offset) / range);
        animateTo(this.dragOffset, offset, origAlpha, alpha, horizontal);
        // Stored so the next step animates from where this one ends, and so the release knows the
        // final offset.
        this.dragOffset = offset;
    }

    /**
     * Animates translation and alpha together on the shared root view. Ending at alpha 0 dismisses
     * and ending at 1 rearms the 2-second timer once no drag is on. Values in between, as in most
     * drag steps, and a drag step back over the drag's start do neither.
     */
    private void animateTo(float from, float to, final float fromAlpha, final float toAlpha, boolean horizontal) {
        // There is nothing to animate once dismiss has cleared the instance.
        if (instance == null) {
            return;
        }
        AnimatorSet animatorSet = new AnimatorSet();
        String property = horizontal ? "translationX" : "translationY";
        Animator[] animatorArr = new Animator[2];
        animatorArr[0] = ObjectAnimator.ofFloat(instance.rootView, property, new float[]{from, to});
        animatorArr[1] = ObjectAnimator.ofFloat(instance.rootView, "alpha", new float[]{fromAlpha, toAlpha});
        animatorSet.playTogether(animatorArr);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            public final void onAnimationEnd(Animator animation) {
                if (toAlpha == 0.0f) {
                    dismiss();
                } else if (toAlpha == 1.0f && dragState == DragState.NONE) {
                    // A release resets dragState right after starting its animation, so a
                    // spring-back to full alpha finds NONE here and rearms the timer.
                    handler.sendEmptyMessageDelayed(0, 2000L);
                }
            }
        });
        animatorSet.start();
    }

    public final void show(Context context, int messageId, Bitmap bitmap, String title, String subTitle, String url, String time, String statsId, int notificationId, String actionUrl, boolean isNews, int delay, String intentData,String channel,String extra) {
        try {
            // A visible, attached banner is removed first. If isShowing is set but the banner is
            // gone or detached, the call returns without showing anything.
            if (isShowing) {
                if (instance == null || instance.getParent() == null) {
                    return;
                }
                dismiss();
            }
            // After a replace, dismiss has cleared instance, so a new view is built and this call
            // is repeated on it; that second call finds isShowing false and an instance, and goes
            // on to fill the views.
            if (instance == null) {
                getInstance(context).show(context, messageId, bitmap, title, subTitle, url, time, statsId, notificationId, actionUrl, isNews, delay, intentData,channel,extra);
                return;
            }
            Logger.log(TAG, "updateData "+title);
            this.url = url;
            this.actionUrl = actionUrl;
            this.iconView.setImageBitmap(bitmap);
            this.titleView.setText(title);
            this.subTitleView.setText(subTitle);
            this.timeView.setText(time);
            this.statsId = statsId;
            this.messageId = messageId;
            this.isNews = isNews;
            this.notificationId = notificationId;
            this.intentData = intentData;
            this.channel = channel;
            this.extra = extra;
            // Counted as shown on every call that gets this far, including a refresh of an
            // attached banner.
            StatsReporter.reportShow(this.statsId);
            StatsReporter.reportPushEvent("Push_show_Browser_new", statsId, isNews,"desktop",channel,extra);
            // The view is already in a window, so the new content appears in place and only the
            // dismiss timer restarts with the new delay.
            if (this.getParent() != null) {
                scheduleDismiss(delay);
            } else {
                //是否不阻止用户操作后面的界面,和,自適应輸入法
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                // Not focusable and not touch modal, so keys stay with the app below and touches
                // outside the banner pass through.
                lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN;
                // TYPE_TOAST from API 19, TYPE_SYSTEM_ALERT before; if the system refuses the
                // window, addView throws into the catch below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    lp.type = WindowManager.LayoutParams.TYPE_TOAST;
                } else {
                    lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }
                lp.format = PixelFormat.TRANSLUCENT;
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                lp.x = 0;
                // Placed below the top offset that DisplayUtils gives for this context.
                lp.y = DisplayUtils.getTopOffset(context);
                lp.alpha = 1;
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                wm.addView(this, lp);

                // Slides in from 64 dp above, e.g. from -128 px at density 2, to its resting place
                // in 300 ms.
                ObjectAnimator anim = ObjectAnimator.ofFloat(this.getAnimView(), "translationY", new float[]{-64 * context.getResources().getDisplayMetrics().density, 0.0f});
                anim.setDuration(300);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.start();
                this.scheduleDismiss(delay);
                // Set only after addView succeeded, so a failed add leaves the banner counted as
                // not showing.
                isShowing = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            PushPrefs pushPrefs = PushPrefs.getInstance();

            try {
                // Any failure while showing stores support_notification_view as false in
                // PushPrefs.
                pushPrefs.prefs.edit().putBoolean("support_notification_view", false).apply();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }
}
