/*
 * Shows two swipeable pages of questions: a flow of member posts and a list of coach posts, each
 * fetched in pages from the question_list endpoint. The title bar gets a tab header that follows
 * the pager, a menu that opens other question lists, and an add button whose action depends on the
 * current page and the user's coach status. Each page keeps its own docs list. loadItems either
 * replaces that list or appends after the last id, and getItemView fills recycled rows
 * asynchronously, checked against a view tag. Selecting a page clears that page's unread flag,
 * saves the user and redraws the badges; dismissing the dialog runs Question.check.
 */
package torsalor.noza.question;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.doc.Doc;
import torsalor.up.mix.ItemImage;
import torsalor.up.mix.ItemText;
import torsalor.up.mix.Mix;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Dropdown;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.PromptImagesAndEmoji;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.file.FileManager;
import torsalor.up.util.file.ImageSelector;
import torsalor.up.util.layout.CnFlowView;
import torsalor.up.util.layout.CnListFrame;
import torsalor.up.util.layout.ImageFrameButton;
import torsalor.up.util.layout.SliderTabHeader;

/**
 * The four fields are final and assigned once in the constructor, so the add button, the tab
 * callbacks, the adapter and the page listener all work on the same member, coach, pager and
 * header instances.
 */
public class QuestionPager extends UpDialog {

    private final CnFlowView member;
    private final CnListFrame coach;
    private final ViewPager pager;
    private final SliderTabHeader header;

    public QuestionPager(final UpLayout upLayout) {
        super(upLayout, false);

        // The title is set to the MODE_NEW heading here but hidden further down, once the tab
        // header takes its place.
        frame.title.setText(Question.getModeTitle(upLayout.user, Question.MODE_NEW, null));
        // The menu holds two commands that open a QuestionList in MODE_MY or MODE_NEW; the
        // dropdown is placed using the title bar's height.
        frame.titleLayout.setMenu(new Runnable() {
            public void run() {
                final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
                commands.add(new Dropdown.Command(R.drawable.web_user, context.getString(R.string.myarticals), new Runnable() {
                    public void run() {
                        new QuestionList(upLayout, Question.MODE_MY, null, null);
                    }
                }));
                commands.add(new Dropdown.Command(R.drawable.web_search, context.getString(R.string.search) + context.getString(R.string.artical), new Runnable() {
                    public void run() {
                        new QuestionList(upLayout, Question.MODE_NEW, null, null);
                    }
                }));
                new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
            }
        });

        // On page 0 any user can post a member item through addMemberArtical, after which the
        // member flow reloads. On page 1 only a profile with is_coach equal to 2 opens
        // QuestionAdd. For example, is_coach 1 on page 1 gets the articals_coach_add_err alert
        // instead.
        final ImageFrameButton add = new ImageFrameButton(context, R.drawable.menu_add, new Runnable() {
            public void run() {
                final boolean isCoach;
                if (upLayout.user.profile.is_coach == 2) {
                    isCoach = true;
                } else {
                    isCoach = false;
                }

                // Index 0 is the member page and index 1 the coach page, the same order as the
                // header tabs and the adapter.
                if (pager.getCurrentItem() == 0) {
                    addMemberArtical(upLayout, new Runnable() {
                        public void run() {
                            member.refreshData(0);
                        }
                    });
                } else {
                    if (isCoach) {
                        new QuestionAdd(upLayout, null, new Runnable() {
                            public void run() {
                                coach.refreshData(0);
                            }
                        });
                    } else {
                        Alert.alert(context, R.string.articals_coach_add_err);
                    }
                }
            }
        });

        add.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        add.normalColor = Skin.TITLE_BG;
        add.pressedColor = Skin.TITLE_BG_PRESSED;
        final int padding = UpLayout.scale(12);
        add.setPadding(padding, padding, UpLayout.scale(8), padding);
        // The button is inserted at child index 3. The header is inserted later at index 1, which
        // moves this button one slot to the right, so changing either index changes the title
        // bar's order.
        frame.titleLayout.addView(add, 3, new LinearLayout.LayoutParams(UpLayout.scale(72), UpLayout.scale(72)));

        // Member page: the docs list below is the only data behind getItemCount, getItemView and
        // the lastid paging in loadItems.
        member = new CnFlowView(upLayout, 2, null, R.string.nocontent, true) {

            private final ArrayList<Doc> docs = new ArrayList<Doc>();

            @Override
            public final int getItemCount() {
                return docs.size();
            }

            @Override
            protected final View getItemView(int position, View convertView, final ViewGroup parent) {
                // A new QuestionItemBlock is built only when no recycled view is offered; a
                // recycled one is reused as is and the cast below expects that type.
                if (convertView == null) {
                    convertView = new QuestionItemBlock(upLayout);
                }

                try {
                    final QuestionItemBlock itemView = (QuestionItemBlock) convertView;
                    final Doc item = docs.get(position);
                    // The doc id is tagged onto the view before the asynchronous loadMix. The
                    // callback compares it again, so a view that was recycled to another position
                    // in the meantime is not filled with the wrong doc.
                    itemView.setTag(item.getId());
                    // Only uncached docs blank the view first; a cached doc keeps the view's
                    // current content until set runs.
                    if (!item.isCached()) itemView.setBlank();
                    item.loadMix(new Runnable() {
                        public void run() {
                            if (item.getId().equals(itemView.getTag())) {
                                itemView.set(item, docs, new Runnable() {
                                    public void run() {
                                        refreshFlow();
                                    }
                                }, isScrolling(), bitmapCache);
                            }
                        }
                    });
                } catch (final Error e) {
                    Alert.toast(context, "Error:" + e.getLocalizedMessage());
                } catch (final Exception e) {
                    Alert.toast(context, "Exception:" + e.getLocalizedMessage());
                }

                return convertView;
            }

            @Override
            protected final void loadItems(int loadMode) {
                // shouldGetLatest decides whether this call reloads from the top or appends the
                // next page.
                final boolean getNewest = this.shouldGetLatest(loadMode);

                // mode=6 selects member questions; the coach page uses mode=5. Province and city
                // go through Uri.encode so spaces or non-ASCII names don't break the query.
                String url = "http://q.questions.example/question_list.php?mode=6";
                url += "&" + upLayout.user.getUrlArgu();
                url += "&province=" + Uri.encode(upLayout.user.profile.province) + "&city=" + Uri.encode(upLayout.user.profile.city);

                // Appending sends the id of the last loaded doc; e.g. with docs ending in id 42
                // the URL gets &lastid=42. With an empty list no lastid is sent, so the first page
                // is requested even when appending.
                if (!getNewest && docs.size() > 0) {
                    url += "&lastid=" + docs.get(docs.size() - 1).getId();
                }

                Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
                    public void run(String rtn) {
                        // On a network failure the returned text is shown as the flow's error and
                        // docs stay untouched.
                        showError(rtn);
                    }
                }, new Utils.StringListRunnable() {
                    public void run(ArrayList<String> lines) {
                        try {
                            // The list is cleared only inside the success callback, so a reload
                            // that fails leaves the old items visible.
                            if (getNewest) docs.clear();

                            final ArrayList<Doc> newDoc = Question.parseQuestionLines(upLayout.user, lines);
                            // A null result from parseQuestionLines adds nothing, but the flow is
                            // still refreshed.
                            if (newDoc != null) for (int i = 0; i < newDoc.size(); i++) {
                                docs.add(newDoc.get(i));
                            }
                            refreshFlow();
                            // Only a reload updates the header's last-update time and scrolls back
                            // to the top; an append keeps the scroll position.
                            if (getNewest) {
                                setHeaderLastUpdate();
                                setSelection(0);
                            }
                        } catch (final Error e) {
                            Alert.toast(upLayout.context, "Error:" + e.getLocalizedMessage());
                        } catch (final Exception e) {
                            Alert.toast(upLayout.context, "Exception:" + e.getLocalizedMessage());
                        }
                    }
                });
            }
        };

        // Coach page: the same loading and paging scheme as the member page, but on a CnListFrame
        // with QuestionItemView rows. Its refresh, error, scrolling and cache calls go through the
        // inner list.
        coach = new CnListFrame(upLayout, R.string.nocontent, false, false, true) {
            private final ArrayList<Doc> docs = new ArrayList<Doc>();

            @Override
            public final int getItemCount() {
                return docs.size();
            }

            @Override
            protected final View getItemView(int position, View convertView, final ViewGroup parent) {
                if (convertView == null) {
                    convertView = new QuestionItemView(upLayout);
                }

                try {
                    final QuestionItemView itemView = (QuestionItemView) convertView;
                    final Doc item = docs.get(position);
                    itemView.setTag(item.getId());
                    if (!item.isCached()) itemView.setBlank();
                    item.loadMix(new Runnable() {
                        public void run() {
                            // The same tag check as the member page, so a recycled row is filled
                            // only with its current doc.
                            if (item.getId().equals(itemView.getTag())) {
                                itemView.set(item, docs, new Runnable() {
                                    public void run() {
                                        list.refreshList();
                                    }
                                }, list.isScrolling(), list.bitmapCache);
                            }
                        }
                    });
                } catch (final Error e) {
                    Alert.toast(upLayout.context, "Error:" + e.getLocalizedMessage());
                } catch (final Exception e) {
                    Alert.toast(upLayout.context, "Exception:" + e.getLocalizedMessage());
                }
                return convertView;
            }

            @Override
            protected final void loadItems(int loadMode) {
                final boolean getNewest = list.shouldGetLatest(loadMode);

                // mode=5 selects coach questions. The paging and the province and city arguments
                // are built exactly as for the member page.
                String url = "http://q.questions.example/question_list.php?mode=5";
                url += "&" + upLayout.user.getUrlArgu();
                url += "&province=" + Uri.encode(upLayout.user.profile.province) + "&city=" + Uri.encode(upLayout.user.profile.city);

                if (!getNewest && docs.size() > 0) {
                    url += "&lastid=" + docs.get(docs.size() - 1).getId();
                }

                Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
                    public void run(String rtn) {
                        list.showError(rtn);
                    }
                }, new Utils.StringListRunnable() {
                    public void run(ArrayList<String> lines) {
                        try {
                            // Cleared only after a successful response, so a failed reload keeps
                            // the current rows.
                            if (getNewest) docs.clear();

                            final ArrayList<Doc> newDoc = Question.parseQuestionLines(upLayout.user, lines);
                            if (newDoc != null) for (int i = 0; i < newDoc.size(); i++) {
                                docs.add(newDoc.get(i));
                            }
                            list.refreshList();
                            if (getNewest) {
                                list.setHeaderLastUpdate();
                                list.setSelection(0);
                            }
                        } catch (final Error e) {
                            Alert.toast(upLayout.context, "Error:" + e.getLocalizedMessage());
                        } catch (final Exception e) {
                            Alert.toast(upLayout.context, "Exception:" + e.getLocalizedMessage());
                        }
                    }
                });
            }
        };

        pager = new ViewPager(context);
        pager.setBackgroundColor(Skin.BG);
        header = new SliderTabHeader(context, Skin.BG);
        // Each tab highlights itself and scrolls the pager to its page with animation. The tab
        // order must stay 0 member, 1 coach to match the adapter and onPageSelected.
        header.addTab(R.string.articals_member, 14, new Runnable() {
            public void run() {
                header.setCurrent(0);
                pager.setCurrentItem(0, true);
            }
        });
        header.addTab(R.string.articals_coach, 14, new Runnable() {
            public void run() {
                header.setCurrent(1);
                pager.setCurrentItem(1, true);
            }
        });

        frame.title.setVisibility(View.GONE);
        // The header takes slot 1 with weight 1, so it fills the width left over by the other
        // title bar children.
        frame.titleLayout.addView(header, 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        // The adapter serves two views built up front. instantiateItem adds member or coach to the
        // pager and returns the view itself as the page key, which is why isViewFromObject
        // compares by identity. destroyItem removes the same view, and the fields keep it for
        // re-adding later along with its docs.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public void destroyItem(View viewPager, int index, Object object) {
                // Index 0 maps to member and every other index to coach; getCount limits the
                // indexes to 0 and 1.
                final ViewGroup group = (index == 0) ? member : coach;
                ((ViewPager) viewPager).removeView(group);
            }

            @Override
            public void finishUpdate(View container) {
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Object instantiateItem(View viewPager, int index) {
                final ViewGroup group = (index == 0) ? member : coach;
                ((ViewPager) viewPager).addView(group);
                return group;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public void restoreState(Parcelable state, ClassLoader loader) {
            }

            @Override
            public Parcelable saveState() {
                // No pager state is saved, and restoreState ignores whatever it is given.
                return null;
            }

            @Override
            public void startUpdate(View container) {
            }
        });

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float offset, int offsetPixels) {
                // Drag progress is forwarded so the header can follow the pager between tabs.
                header.onScroll(position, offset, offsetPixels);
            }

            // The header is synced first, then the selected page's unread flag is cleared and
            // saved. The coach page calls refreshDataInNecessary here because, unlike the member
            // page, the constructor never loads it.
            public void onPageSelected(int position) {
                header.setCurrent(position);
                if (position == 0) {
                    upLayout.user.signQuestionMember = false;
                    upLayout.user.save();
                    refreshSign();
                } else if (position == 1) {
                    coach.refreshDataInNecessary();
                    upLayout.user.signQuestionCoach = false;
                    upLayout.user.save();
                    refreshSign();
                }
                System.gc();
            }
        });

        frame.content.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // The header and the pager both start on the member page; setCurrentItem(0, false) moves
        // the pager there without animation.
        header.setCurrent(0);
        pager.setCurrentItem(0, false);

        MobclickAgent.onEvent(getContext(), "dialog_question_pager");

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Dismissal runs Question.check on the layout and then requests a garbage
                // collection.
                Question.check(upLayout);
                System.gc();
            }
        });

        // Draws the badges from the saved user flags before any page has been selected.
        refreshSign();
        // Only the member page loads at construction; the coach page waits until it is selected.
        member.refreshData(150);
    }

    /**
     * The header badge on tab 1 shows signQuestionCoach only; the member flag is not drawn on the
     * header here, and the layout then redraws its own signs.
     */
    private void refreshSign() {
        header.sign(1, upLayout.user.signQuestionCoach);
        upLayout.refreshSign();
    }

    /**
     * Chains the steps for a member post: the image selector, then a content prompt with the
     * picked files attached, then a Mix built from them, then an upload with progress toasts, and
     * finally QuestionAdd.submit as "member", which receives onAdd.
     */
    public static void addMemberArtical(final UpLayout upLayout, final Runnable onAdd) {
        new ImageSelector(upLayout, new FileManager.OnFilesSelected() {
            public void run(ArrayList<String> files) {
                final PromptImagesAndEmoji inputer = new PromptImagesAndEmoji(upLayout, upLayout.context.getString(R.string.hint_content), true, false, false, false, new PromptImagesAndEmoji.OnImagesAndEmojiReady() {
                    public void run(ArrayList<String> images, String text) {
                        final Mix mix = new Mix();

                        // One ItemImage per chosen image, in order, then a single ItemText, so the
                        // text is always the last item. With no images the mix holds only the
                        // text.
                        for (int i = 0; i < images.size(); i++) {
                            final ItemImage item = new ItemImage(upLayout.user);
                            item.icon = images.get(i);
                            mix.add(item);
                        }

                        final ItemText item = new ItemText(upLayout.user);
                        item.text = text;
                        mix.add(item);

                        // The first callback receives the uploaded XML path that submit needs. The
                        // second receives progress strings, which are shown through Progress.show.
                        mix.upload(upLayout.user, new Utils.StringRunnable() {
                            public void run(String xmlPath) {
                                QuestionAdd.submit(upLayout, mix, xmlPath, "member", onAdd);
                            }
                        }, new Utils.StringRunnable() {
                            public void run(String progress) {
                                Progress.show(upLayout.context, progress);
                            }
                        });
                    }
                });
                // The files picked in the selector are attached after the prompt is constructed,
                // so the prompt opens with them already in its image list.
                inputer.images.addAttachment(files);
            }
        }, upLayout.context.getString(R.string.chooseimage), 1, -1, true);
    }

}
