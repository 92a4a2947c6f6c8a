/*
 * Shows one question in a scrolling dialog, with the body, voting options, a results pie, labels,
 * recommendations and comments, and a comment bar pinned at the bottom. The constructor fills the
 * header and options from the question right away. It then posts a 150 ms delayed task that loads
 * the body, the side lists, the comments and the answer counts. The shared answers field starts
 * null and is filled by retrieveNumber callbacks; setAnswer pushes it into the pie, the header and
 * the options on the UI thread. A vote made before the counts arrive triggers its own fetch, while
 * a later vote is added to answers locally.
 */
package torsalor.noza.question.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.noza.manager.FeedbackManager;
import torsalor.noza.question.Answer;
import torsalor.noza.question.Answers;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionUtil;
import torsalor.noza.question.layout.CommentInputer;
import torsalor.noza.question.layout.QComments;
import torsalor.noza.question.layout.QHeader;
import torsalor.noza.question.layout.QLabels;
import torsalor.noza.question.layout.QOptions;
import torsalor.noza.question.layout.QPie;
import torsalor.noza.question.layout.QRecommend;
import torsalor.noza.question.layout.SupriseCover;
import torsalor.up.browser.WebWindow;
import torsalor.up.favorite.Favorite;
import torsalor.up.media.mix.MixItemView;
import torsalor.up.media.mix.MixList;
import torsalor.up.standard.MenuDialog;
import torsalor.up.standard.Prompt;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.Line;

public class QuestionDetailMixDialog extends UpDialog {

    private final QLabels labels;
    private final QRecommend recommend;
    private final QComments comments;
    private final QHeader header;
    /**
     * Stays null until a retrieveNumber callback replaces it; the vote handler and the settings
     * callback both read it, and header.set is also given null before the first load.
     */
    private Answers answers = null;
    private final QOptions options;
    private final QPie pie;
    private final MixList content;
    private final CommentInputer commentInputer;
    private final SupriseCover suprise;
    public final Question question;

    public QuestionDetailMixDialog(final NozaLayout upLayout, Question theQuestion, final Runnable onDismiss) {
        super(upLayout, false);

        question = theQuestion;

        frame.title.setText(question.getTitle());
        // The command list is rebuilt on every menu tap, so the ownership check below uses the
        // current user id each time.
        frame.titleLayout.setMenu(new Runnable() {
            @Override
            public void run() {
                ArrayList<MenuDialog.Command> commands = new ArrayList<MenuDialog.Command>();
                commands.add(new MenuDialog.Command(R.drawable.web_favorite_page, context.getString(R.string.favorite), new Runnable() {
                    @Override
                    public void run() {
                        Favorite.addFavorite(upLayout, question.getAppUrl(), question.body.title, question.body.contentSummary, question.body.getThumbnail(upLayout.user));
                    }
                }));
                commands.add(new MenuDialog.Command(R.drawable.web_share, context.getString(R.string.share), new Runnable() {
                    @Override
                    public void run() {
                        question.share();
                    }
                }));
                commands.add(new MenuDialog.Command(R.drawable.web_open, context.getString(R.string.webversion_open), new Runnable() {
                    @Override
                    public void run() {
                        String url = question.getWebUrl(upLayout.user.id);
                        WebWindow.open(upLayout, url);
                    }
                }));
                // Owners, matched case-insensitively on user id, get settings and answer entries;
                // anyone else gets a complain entry instead. The call is made on upLayout.user.id,
                // so that id must not be null.
                if (upLayout.user.id.equalsIgnoreCase(question.userId)) {
                    commands.add(new MenuDialog.Command(R.drawable.web_settings, context.getString(R.string.settings), new Runnable() {
                        @Override
                        public void run() {
                            QuestionUtil.setup(upLayout, question, new Runnable() {
                                @Override
                                public void run() {
                                    // After settings are saved only the header is redrawn, using
                                    // whatever answers holds at that moment, which can still be
                                    // null.
                                    header.set(question, answers);
                                }
                            });
                        }
                    }));
                    commands.add(new MenuDialog.Command(R.drawable.web_answers, context.getString(R.string.answer), new Runnable() {
                        @Override
                        public void run() {
                            new QuestionAnswerDialog(upLayout, question);
                        }
                    }));
                } else {
                    commands.add(new MenuDialog.Command(R.drawable.web_complain, context.getString(R.string.complain), new Runnable() {
                        @Override
                        public void run() {
                            new Prompt(context, R.string.hint_addcomplain, "", new Storage.StringRunnable() {
                                @Override
                                public void run(String input) {
                                    // The question id is wrapped in brackets ahead of the typed
                                    // text, so id 42 with input "spam" sends "[42]spam".
                                    FeedbackManager.addFeedback(upLayout, FeedbackManager.TYPE_COMPLAIN, "[" + question.id + "]" + input, null);
                                }
                            });
                        }
                    }));
                }
                // The title bar height is passed so the menu can be placed relative to it.
                new MenuDialog(upLayout, commands, frame.titleLayout.getHeight());
            }
        });

        LinearLayout container = new LinearLayout(upLayout.context);
        container.setBackgroundColor(Skin.BG);
        container.setOrientation(LinearLayout.VERTICAL);

        labels = new QLabels(upLayout);
        labels.setVisibility(View.GONE);

        recommend = new QRecommend(upLayout);
        recommend.setVisibility(View.GONE);

        comments = new QComments(upLayout, question, new QuestionUtil.OnCommentOperate() {
            @Override
            public void run(Answer comment) {
                // commentInputer is only assigned further down the constructor, so this callback
                // depends on running after construction has finished, when a user picks a comment.
                commentInputer.setReplyComment(comment);
            }
        });

        header = new QHeader(context);
        header.setPadding(MixItemView.PADDING_HORIZONTAL, MixItemView.PADDING_HORIZONTAL + Noza.scale(15), MixItemView.PADDING_HORIZONTAL, Noza.scale(15));
        options = new QOptions(upLayout, new Storage.IntRunnable() {
            @Override
            public void run(int optionIndex) {
                // The chosen option is stored on the question before options.set so the redraw
                // reflects the vote.
                question.votedInDetail = optionIndex;
                // If counts have not arrived yet, they are fetched now and answers is built from
                // the server reply. Otherwise the vote is added locally, keyed by the user's sex
                // and the option index, with no round trip.
                if (answers == null) {
                    options.set(question);
                    QuestionUtil.retrieveNumber(upLayout, question, new Storage.StringRunnable() {
                        @Override
                        public void run(String rtn) {
                            answers = new Answers(rtn);
                            setAnswer();
                        }
                    });
                } else {
                    answers.addAnswer(upLayout.user.sex, optionIndex);
                    options.set(question);
                    setAnswer();
                }
                // Comments reload after every vote, whichever branch ran.
                comments.load();
            }
        }, new QuestionUtil.AnswerRunnable() {
            @Override
            public void run(Question answeredQuestion, Answer answer) {
                // An answer that comes with a surprise opens the cover above the dialog content.
                suprise.show(upLayout, answeredQuestion, answer);
            }
        });
        options.setPadding(MixItemView.PADDING_HORIZONTAL + Noza.scale(12), 0, MixItemView.PADDING_HORIZONTAL, 0);

        pie = new QPie(upLayout, question);
        pie.setPadding(MixItemView.PADDING_HORIZONTAL + Noza.scale(20), Noza.scale(20), MixItemView.PADDING_HORIZONTAL, 0);
        pie.setVisibility(View.GONE);

        container.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.addView(options);
        container.addView(pie, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.addView(labels, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.addView(recommend, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.addView(comments, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The list shows the title view built by getTitleView, followed by the container of
        // question widgets; the body XML is set into it later by the delayed loader.
        content = new MixList(upLayout, QuestionDetailMixDialog.getTitleView(context, question), container, false) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                // A touch-down anywhere in the list while a reply target is set hides the keyboard
                // and drops the reply. Returning super's result keeps normal scrolling and clicks
                // working.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (commentInputer.replyComment != null) {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(commentInputer.edit.getWindowToken(), 0);
                        commentInputer.clearReplyComment();
                    }
                }
                return super.onInterceptTouchEvent(event);
            }
        };
        frame.content.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The first callback reloads comments after one is posted; the second shares the question.
        commentInputer = new CommentInputer(upLayout, question, new Runnable() {
            @Override
            public void run() {
                comments.load();
            }
        }, new Runnable() {
            @Override
            public void run() {
                question.share();
            }
        });
        frame.buttons.setBackgroundColor(Color.WHITE);
        frame.buttons.setOrientation(LinearLayout.VERTICAL);
        frame.buttons.addView(new Line(context, Skin.COLOR_DARK));
        frame.buttons.addView(commentInputer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The comment bar stays hidden until the delayed loader makes it visible.
        frame.buttons.setVisibility(View.GONE);

        suprise = new SupriseCover(context);
        // Added after the other views of the frame so the cover can sit over them when shown.
        frame.addView(suprise, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        MobclickAgent.onEvent(getContext(), "dialog_question_detail_mix");

        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Tears down the content list before the caller's callback runs, then asks the
                // runtime for a garbage collection.
                content.destroy();
                if (onDismiss != null) {
                    onDismiss.run();
                }
                System.gc();
            }
        });

        // Header and options are drawn at once from data already on the question, with no answers
        // yet.
        header.set(question, null);
        options.set(question);

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 150 ms after construction on the looper of the thread that created this
                // Handler. This callback replaces answers outright, so it discards any Answers
                // object an earlier vote created.
                question.loadBody(new Runnable() {
                    @Override
                    public void run() {
                        content.set(question.body.xml);
                    }
                });
                recommend.retrieve(question);
                labels.retrieve(question);
                QuestionUtil.retrieveNumber(upLayout, question, new Storage.StringRunnable() {
                    @Override
                    public void run(String rtn) {
                        answers = new Answers(rtn);
                        setAnswer();
                    }
                });
                comments.load();
                frame.buttons.setVisibility(View.VISIBLE);
            }
        }, 150);
    }

    /**
     * A title that is null, empty or only whitespace, such as "  ", gets a blank view with 15
     * scaled pixels of top padding instead of bold, selectable text.
     */
    public static TextView getTitleView(Context context, Question question) {
        TextView title;
        if (question.body != null && question.body.title != null && !question.body.title.trim().equals("")) {
            title = new TextView(context);
            title.setTextColor(Skin.COLOR);
            title.setBackgroundColor(Skin.BG);
            title.setTextSize(17.0f);
            title.setLineSpacing(Noza.scale(8), 1);
            title.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
            title.setPadding(MixItemView.PADDING_HORIZONTAL, MixItemView.PADDING_HORIZONTAL, MixItemView.PADDING_HORIZONTAL, Noza.scale(15));
            title.setText(question.body.title);
            Storage.setTextSelectable(title, true);
        } else {
            title = new TextView(context);
            title.setBackgroundColor(Skin.BG);
            title.setPadding(0, Noza.scale(15), 0, 0);
            title.setText("");
        }
        return title;
    }

    /**
     * Returns early when there are no answers. Otherwise it redraws the pie, header and options
     * through runOnUiThread, so context must be an Activity or the cast throws.
     */
    private void setAnswer() {
        if (answers.answerTotal == 0) {
            return;
        }
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (answers.answerTotal == 0) {
                    pie.setVisibility(View.GONE);
                } else {
                    pie.set(answers);
                    pie.setVisibility(View.VISIBLE);
                    // Marks the question finished locally once the total reaches its limit; for
                    // example, maxAnswer 100 with 100 answers sets finished and stamps finishDate
                    // with the current time.
                    if (answers.answerTotal >= question.maxAnswer) {
                        question.finished = true;
                        question.finishDate = Storage.getStandardTime();
                    }
                }
                header.set(question, answers);
                options.setAnswers(question, answers);
            }
        });
    }

}
