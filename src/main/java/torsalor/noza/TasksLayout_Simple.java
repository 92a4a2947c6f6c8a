package torsalor.noza;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;

import torsalor.noza.column.CoachMenu;
import torsalor.noza.column.Column;
import torsalor.noza.column.ColumnCache;
import torsalor.noza.column.ColumnChat;
import torsalor.noza.column.ColumnViewer;
import torsalor.noza.column.content.Content;
import torsalor.noza.column.content.TaskDialog;
import torsalor.up.mix.Item;
import torsalor.up.mix.Mix;
import torsalor.up.mix.buttons.ItemButtons;
import torsalor.up.util.Cacher;
import torsalor.up.util.Drawables;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.RatingDialog;
import torsalor.up.util.layout.CnListFrame;
import torsalor.up.util.layout.CnListView;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageButton;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.MenuList;
import torsalor.up.util.layout.RatingView;

/**
 * List of the user's columns. Each row shows the column icon with a coach badge, a dotted timeline
 * and the column's current tasks.
 */
public class TasksLayout_Simple extends CnListFrame {
    
    /**
     * Filtered, sorted copy of the column cache with fans-type columns left out. The adapter
     * methods index into this list, so it must be rebuilt before refreshList.
     */
    private final ArrayList<Column> columns = new ArrayList<Column>();
    
    public TasksLayout_Simple(UpLayout upLayout) {
        super(upLayout, R.string.nocolumn_add, false, false, false);
        setBackgroundColor(Skin.BG);
        list.setBackgroundColor(Skin.BG);
        list.setDividerHeight(0);
        list.setVerticalScrollBarEnabled(false);
        list.setHorizontalScrollBarEnabled(false);
        list.setCover(null);
        list.refreshList();
    }
    
    @Override
    protected int getItemCount() {
        return columns.size();
    }
    
    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        // Only CombinedItemView is ever created here, so a recycled view can always be cast back
        // to it.
        if (convertView == null) convertView = new CombinedItemView();
        ((CombinedItemView) convertView).set(columns.get(position), list.isScrolling());
        return convertView;
    }
    
    @Override
    protected final void loadItems(int loadMode) {
        try {
            // Mode 1 syncs with the server; any other mode reloads from the local cache
            if (loadMode != CnListView.LOAD_PULLDOWN) {
                // The cache is re-read before columns is cleared, so the copy is rebuilt from
                // current cache contents.
                upLayout.user.columnCache.read();
                columns.clear();
                for (int i = 0; i < upLayout.user.columnCache.size(); i++) {
                    final Column column = upLayout.user.columnCache.get(i);
                    // Fans-type columns are never listed.
                    if (column.isTypeFans()) continue;
                    // Task numbers are recomputed on every local reload, before the columns are
                    // sorted.
                    column.refreshTaskNumber();
                    columns.add(column);
                }
                // The star-rating dialog below sorts with the same comparator, so both paths give
                // the same order.
                Collections.sort(columns, new ColumnCache.CompratorForColumn(upLayout.user));
                list.setHeaderLastUpdate();
                list.refreshList();
            } else {
                // Mode 1 leaves columns untouched here; the list only changes when a later reload
                // reads the synced cache.
                upLayout.sync();
            }
        } catch (Error e) {} catch (Exception e) {}
    }
    
    //Column Item****************************************************************
    
    private class CombinedItemView extends FrameLayout {
        private final ImageButton icon;
        private final ImageButton coach;
        private final ContentLayout contentLayout;
        private final LinearLayout layout;
        private final int iconWidth = UpLayout.scale(96);
        private final int iconHeight = UpLayout.scale(96);
        
        public CombinedItemView() {
            super(context);
            setBackgroundColor(Skin.BG);
            setPadding(UpLayout.scale(10), 0, UpLayout.scale(10), 0);
            layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setBackgroundColor(Color.TRANSPARENT);
            layout.setGravity(Gravity.TOP);
            
            // A no-op placeholder; the real click and long-press actions are attached in set() for
            // each bound column.
            icon = new ImageButton(context, new ColorDrawable(Color.TRANSPARENT), new Runnable() { @Override public void run() {} });
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            
            coach = new ImageButton(context, R.drawable._coach, null);
            LinearLayout coachLayout = new LinearLayout(context);
            coachLayout.setBackgroundColor(Color.TRANSPARENT);
            // coachLayout has the same size as the icon and is stacked over it, so the badge sits
            // at the icon's bottom-right corner.
            coachLayout.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
            coachLayout.addView(coach, UpLayout.scale(36), UpLayout.scale(36));
            
            FrameLayout iconFrame = new FrameLayout(context);
            iconFrame.setBackgroundColor(Color.TRANSPARENT);
            // The top padding of 45 plus half the icon height of 96 gives 93, which is the y at
            // which DotSplitter draws its dot, so the dot lines up with the icon centre.
            iconFrame.setPadding(0, UpLayout.scale(45), 0, UpLayout.scale(15));
            iconFrame.addView(icon, iconWidth, iconHeight);
            iconFrame.addView(coachLayout, iconWidth, iconHeight);
            
            contentLayout = new ContentLayout();
            
            layout.addView(iconFrame, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            layout.addView(new DotSplitter(), new LinearLayout.LayoutParams(UpLayout.scale(15), LayoutParams.MATCH_PARENT));
            layout.addView(contentLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            
            addView(layout, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        }
        
        /**
         * Rows are recycled, so every listener and visibility is rebound here. A null column keeps
         * the previous binding.
         */
        public void set(final Column column, boolean waiting) {
            if (column == null) return;
            try {
                // Columns without an icon show the waiting placeholder image.
                if (column.icon == null) icon.setImageResource(R.drawable.file_waiting);
                else Cacher.setCycleIcon(upLayout.user, icon, column.icon);
                icon.setClickRunnable(new Runnable() { @Override public void run() {
                    // Followed columns open the chat. Otherwise the viewer opens, and the list
                    // refreshes when it closes.
                    if (column.isFollowOk()) {
                        new ColumnChat(upLayout, column);
                    } else {
                        ColumnViewer.open(upLayout, column.id, new Runnable() {
                            @Override public void run() { list.refreshList(); }
                        });
                    }
                }});
                icon.setLongPressRunnable(new Runnable() { @Override public void run() {
                    MenuList menu = new MenuList(context);
                    // Coaches and assistants get the manage entry; everyone else gets only the
                    // quit entry.
                    if (column.isCoachOrAssistant()) {
                        menu.addLine(R.string.managecolumn, new Runnable() { @Override public void run() {
                            Menu.hide(context);
                            new CoachMenu(upLayout, column, new Runnable() {
                                @Override public void run() { list.refreshList(); }
                            });
                        }});
                    } else {
                        menu.addLine(R.string.quitcolumn, new Runnable() { @Override public void run() {
                            Menu.hide(context);
                            column.quitFollow(upLayout);
                        }});
                    }
                    Menu.show(menu);
                }});
                contentLayout.set(column, waiting);
                if (column.isCoachOrAssistant()) {
                    // The badge number is the count of pending follow requests.
                    coach.setTopNumber(column.current_follow_pending);
                    coach.setClickRunnable(new Runnable() { @Override public void run() {
                        new CoachMenu(upLayout, column, new Runnable() {
                            @Override public void run() { list.refreshList(); }
                        });
                    }});
                    coach.setVisibility(View.VISIBLE);
                } else coach.setVisibility(View.INVISIBLE);
            } catch (Error e) {} catch (Exception e) {}
        }
    }
    
    //ContentLayout**************************************
    
    private class ContentLayout extends LinearLayout {
        private final CnTextView title;
        private final ImageView notice;
        private final RatingView star;
        private final LinearLayout content;
        private final CnTextView nothing;
        
        public ContentLayout() {
            super(context);
            setOrientation(VERTICAL);
            setPadding(0, UpLayout.scale(52), 0, 0);
            title = new CnTextView(context);
            title.setBackgroundColor(Color.TRANSPARENT);
            title.setTextSize(15);
            title.setTextColor(Skin.COLOR);
            title.setSingleLine();
            title.setBold(true);
            title.setPadding(UpLayout.scale(5), 0, UpLayout.scale(5), 0);
            title.setEllipsize(TextUtils.TruncateAt.END);
            notice = new ImageView(context);
            notice.setScaleType(ImageView.ScaleType.FIT_START);
            star = new RatingView(context, 0, 18, false, null);
            
            LinearLayout headerLayout = new LinearLayout(context);
            headerLayout.setOrientation(HORIZONTAL);
            headerLayout.setGravity(Gravity.CENTER_VERTICAL);
            headerLayout.setPadding(UpLayout.scale(11), 0, UpLayout.scale(5), UpLayout.scale(10));    
            headerLayout.addView(notice, UpLayout.scale(22), UpLayout.scale(22));
            headerLayout.addView(title, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
            headerLayout.addView(star, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            
            content = new LinearLayout(context);
            content.setPadding(UpLayout.scale(10), 0, 0, 0);
            content.setOrientation(VERTICAL);
            
            nothing = new CnTextView(context);
            nothing.setBackgroundColor(Color.TRANSPARENT);
            nothing.setTextSize(11);
            nothing.setTextColor(Skin.COLOR_DARK);
            nothing.setText(R.string.notasktoday);
            nothing.setPadding(UpLayout.scale(17), UpLayout.scale(10), 0, 0);
            nothing.setVisibility(View.GONE);
            
            addView(headerLayout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            addView(new Line(context));
            addView(content, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            addView(nothing, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        }
        
        /**
         * Task rows are kept as children of content and reused across bindings; they are hidden,
         * never removed.
         */
        public void set(final Column column, boolean waiting) {
            if (column == null) return;
            try {
                title.setText(column.name);
                ArrayList<Content> tasks = upLayout.user.taskCache.getTasks(column);
                int currentNumber = content.getChildCount();
                if (tasks.size() > 0) {
                    // Reuse existing task views, then add new ones for the rest
                    if (currentNumber > 0) {
                        for (int i = 0; i < currentNumber; i++) {
                            final TaskSummaryView summaryView = (TaskSummaryView) content.getChildAt(i);
                            if (i < tasks.size()) {
                                // Every task but the last draws a bottom separator.
                                final boolean drawBottomLine = (i != tasks.size() - 1);
                                final Content task = tasks.get(i);
                                // The row is filled only when loadMix runs the callback, so its
                                // text can appear after the row is already visible.
                                summaryView.setTag(task);
                                task.loadMix(new Runnable() { @Override public void run() { if (summaryView.getTag() == task) summaryView.set(task, drawBottomLine); }});
                                summaryView.setVisibility(View.VISIBLE);
                            } else {
                                summaryView.setVisibility(View.GONE);
                            }
                        }
                    }
                    if (currentNumber < tasks.size()) {
                        for (int i = currentNumber; i < tasks.size(); i++) {
                            final boolean drawBottomLine = (i != tasks.size() - 1);
                            final Content task = tasks.get(i);
                            final TaskSummaryView summaryView = new TaskSummaryView();
                            content.addView(summaryView);
                            summaryView.setTag(task);
                            task.loadMix(new Runnable() { @Override public void run() { if (summaryView.getTag() == task) summaryView.set(task, drawBottomLine); }});
                        }
                    }
                    nothing.setVisibility(View.GONE);
                } else {
                    // No tasks: all old rows are hidden and the note is shown instead.
                    if (currentNumber > 0) {
                        for (int i = 0; i < currentNumber; i++) {
                            final TaskSummaryView summaryView = (TaskSummaryView) content.getChildAt(i);
                            summaryView.setVisibility(View.GONE);
                        }
                    }
                    nothing.setVisibility(View.VISIBLE);
                }
                
                // The badge counts unread messages and documents together; it is hidden when the
                // total is zero or less.
                int total = column.current_message_unread + column.current_document_unread;
                if (total > 0) {
                    notice.setImageBitmap(Drawables.getNumberRoundRedBitmap(total));
                    notice.setVisibility(View.VISIBLE);
                } else notice.setVisibility(View.GONE);
                
                // A tap on the title opens the same chat or viewer as the icon. Long press offers
                // quit only to non-coach members.
                title.setOnTouchListener(new TouchListener(title, new Runnable() { @Override public void run() {
                    if (column.isFollowOk()) {
                        new ColumnChat(upLayout, column);
                    } else {
                        ColumnViewer.open(upLayout, column.id, new Runnable() {
                            @Override public void run() { list.refreshList(); }
                        });
                    }
                }}, new Utils.OnMotionEvent() { @Override public void run(final MotionEvent event) {
                    if (!column.isCoachOrAssistant()) {
                        MenuList menu = new MenuList(context);
                        menu.addLine(R.string.quitcolumn, new Runnable() { @Override public void run() {
                            Menu.hide(context);
                            column.quitFollow(upLayout);
                        }});
                        Menu.show(menu);
                    }
                }}));
                star.setRating(column.getFollowPriority());
                // The new priority is applied and re-sorted locally at once. It is then sent to
                // the server, and a full sync (mode 1) runs once the request finishes.
                star.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                    new RatingDialog(upLayout, star.getRating(), new Utils.IntRunnable() {
                        @Override public void run(final int rating) {
                            column.setFollowPriority(rating);
                            Collections.sort(columns, new ColumnCache.CompratorForColumn(upLayout.user));
                            list.refreshList();
                            Network.exec(upLayout.user, "http://follow.tasks.example/rating.php?column_id=" + column.id + "&priority=" + rating + "&" + upLayout.user.getUrlArgu(),
                                         new Runnable() { @Override public void run() { loadItems(CnListView.LOAD_PULLDOWN); }}
                            );
                        }
                    });
                }});
            } catch (Error e) {} catch (Exception e) {}
        }
    }
    
    //Task Item******************************************
    
    private class DotSplitter extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        public DotSplitter() {
            super(context);
            p.setColor(Skin.LINE);
            p.setStyle(Paint.Style.FILL_AND_STROKE);
            p.setStrokeWidth(1);
        }
        
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int dotRadius = UpLayout.scale(5);
            int split = getWidth() - dotRadius;
            canvas.drawLine(split, 0, split, getHeight(), p);
            canvas.drawCircle(split, UpLayout.scale(93), dotRadius, p);
        }
    }
    
    /**
     * One task row: an alarm or new icon, the title, then the period or status text on the right.
     */
    private class TaskSummaryView extends LinearLayout {
        private boolean drawBottomLine = false;
        private final Paint p = new Paint();
        private final CnTextView titleView;
        private final CnTextView period;
        private final ImageView alarmButtons;
        
        public TaskSummaryView() {
            super(context);
            p.setColor(Skin.COLOR_DARK);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setBackgroundColor(Color.TRANSPARENT);
            int padding = UpLayout.scale(12);
            setPadding(0, padding, 0, padding);
            
            alarmButtons = new ImageView(context);
            alarmButtons.setImageResource(R.drawable.message_alarm);
            alarmButtons.setVisibility(View.GONE);
            
            titleView = new CnTextView(context);
            titleView.setTextColor(Skin.COLOR);
            titleView.setPadding(UpLayout.scale(5), 0, UpLayout.scale(5), 0);
            titleView.setBackgroundColor(Color.TRANSPARENT);
            titleView.setSingleLine();
            titleView.setTextSize(14);
            titleView.setHintTextColor(Skin.COLOR);
            titleView.setHint(R.string.notitle);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            
            period = new CnTextView(context);
            period.setTextColor(Skin.COLOR_DARK);
            period.setBackgroundColor(Color.TRANSPARENT);
            period.setTextSize(10);
            
            addView(alarmButtons, UpLayout.scale(24), UpLayout.scale(24));
            addView(titleView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
            addView(period, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        
        /**
         * drawBottomLine is stored before the null-mix return, while the text and listeners keep
         * their earlier binding in that case.
         */
        public void set(final Content task, boolean drawBottomLine) {
            this.drawBottomLine = drawBottomLine;
            final Mix mix = task.getMix();
            if (mix == null) return;
            String title = mix.getTitle();
            String summary = mix.getSummary();
            try {
                // Tasks not yet started or already expired show a status word instead of their
                // period, and their title is dimmed.
                if (!task.hasStarted()) {
                    period.setText(R.string.task_status_early);
                    titleView.setTextColor(Skin.COLOR_DARK);
                } else if (task.hasExpired()) {
                    period.setText(R.string.task_status_late);
                    titleView.setTextColor(Skin.COLOR_DARK);
                } else {
                    period.setText(task.getTaskPeriod());
                    titleView.setTextColor(Skin.COLOR);
                }
                
                // A blank title falls back to the summary. If both are missing the text is empty,
                // so the notitle hint shows.
                if (title != null && !title.trim().equals("")) {
                    titleView.setEmojiText(title);
                } else titleView.setEmojiText(summary == null ? "" : summary);
                
                // The unread mark takes the same icon slot and wins over the alarm icon.
                if (task.unread) {
                    alarmButtons.setImageResource(R.drawable.sign_new);
                    alarmButtons.setVisibility(View.VISIBLE);
                } else {
                    ArrayList<Item> buttonsArray = mix.getItems("buttons");
                    if (buttonsArray.size() == 0) {
                        alarmButtons.setVisibility(View.GONE);
                    } else {
                        // Only the first buttons item is checked. The alarm shows when its time is
                        // non-blank.
                        ItemButtons buttons = (ItemButtons) buttonsArray.get(0);
                        if (buttons.getTime().trim().length() > 0) {
                            alarmButtons.setImageResource(R.drawable.message_alarm);
                            alarmButtons.setVisibility(View.VISIBLE);
                        } else alarmButtons.setVisibility(View.GONE);
                    }
                }
                setOnTouchListener(new TouchListener(this,
                    new Runnable() { @Override public void run() {
                        TaskDialog.open(upLayout, task, new Runnable() {
                            @Override public void run() { list.refreshData(-1); }
                        });
                    }},
                    new Utils.OnMotionEvent() { @Override public void run(MotionEvent event) {
                        MenuList menu = new MenuList(context);
                        menu.addLine(R.string.delete, new Runnable() { @Override public void run() {
                            Menu.hide(context);
                            Confirm.confirm(context, context.getString(R.string.task_canceltask_cfm),
                                new Runnable() { @Override public void run() {
                                    // After cancelling, the whole main layout is refreshed, not
                                    // just this list.
                                    task.cancel(new Runnable() { @Override public void run() {
                                        upLayout.refreshMain();
                                    }});
                                }}, null
                            );
                        }});
                        Menu.show(menu);
                    }}
                ).setBg(Color.TRANSPARENT, Skin.BG_PRESSED));
            } catch (Error e) {} catch (Exception e) {}
        }
        
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Drawn at height - 1 so the line stays inside the view bounds.
            if (drawBottomLine) canvas.drawLine(0, getHeight()-1, getWidth(), getHeight()-1, p);
        }
        
    }
    
}
