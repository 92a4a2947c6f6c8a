/*
 * Shows a column's documents in a scrolling dialog, loaded page by page from the column's server.
 * It can also act as a picker when given a selection callback. loadItems builds the query and
 * either replaces or appends to docs, which getItemCount and getItemView read. Each row is filled
 * only after its mix loads, and the id tag on the view keeps a recycled row from taking a stale
 * result. A tap either passes the document to the picker and dismisses, or opens DocumentDialog. A
 * long press opens showMananeMenu, whose push entry ends in push().
 */
package torsalor.noza.column.content;

import android.content.DialogInterface;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.noza.column.Column;
import torsalor.noza.column.ColumnSelectorOwned;
import torsalor.noza.manager.Push;
import torsalor.noza.question.QuestionAdd;
import torsalor.up.doc.Doc;
import torsalor.up.mix.MixSummaryView;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.AnimActionView;
import torsalor.up.util.layout.CoverSign;
import torsalor.up.util.layout.MenuList;

public class DocumentList extends UpListDialog {
	
	private final Column column;
	/**
	 * Passed unchanged to the server as the mode query parameter of every list request.
	 */
	private final int mode;
	/**
	 * When non-null the dialog is a picker: no add header, no long-press menu, and a tap returns
	 * the document and dismisses.
	 */
	private final Doc.OnDocReady onSelected;
	
	public DocumentList(final UpLayout upLayout, final Column column, final int mode, final Runnable onDismiss) {
		// Browsing mode: delegates with a null selection callback.
		this(upLayout, column, mode, onDismiss, null);
	}
	public DocumentList(final UpLayout upLayout, final Column column, final int mode, final Runnable onDismiss, final Doc.OnDocReady onSelected) {
		super(upLayout, R.string.nodocument, false, false, true);
		this.column = column;
		this.mode = mode;
		this.onSelected = onSelected;
		
		frame.title.setText(R.string.document);
		{
			// The add header is shown only to users passing isCoachOrAssistant while browsing.
			// Once a document is added, refreshData(0) reloads the list so it appears.
			if (column.isCoachOrAssistant() && onSelected == null) {
				list.addHeaderView(new AnimActionView(upLayout, R.drawable.add_document, R.string.add_document, R.string.add_document_hint, new Runnable() {
					@Override
					public void run() {
						new DocumentAdd(upLayout, column, null, new Runnable() {
							@Override
							public void run() {
								list.refreshData(0);
							}
						});
					}
				}));
			}
		}
		
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// Pending layout work is refreshed before the caller's onDismiss runs.
				upLayout.refreshPending();
				if (onDismiss != null) onDismiss.run();
				System.gc();
			}
		});
		
		list.refreshData(150);
		MobclickAgent.onEvent(getContext(), "dialog_document_list");
	}
	
	//data
	private final ArrayList<Doc> docs = new ArrayList<Doc>();
	@Override
	public int getItemCount() {return docs.size();}
	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		// Recycled views are assumed to be DocItemView, since this adapter creates no other kind.
		if (convertView == null) convertView = new DocItemView();
		try {
			final DocItemView itemView = (DocItemView)convertView;
			// A non-Content entry throws here; the catch below swallows it and the row is returned
			// unbound.
			final Content item = (Content)docs.get(position);
			// The id tag lets the async loadMix callback check that this view still belongs to the
			// same document after recycling.
			itemView.setTag(item.getId());
			// Uncached rows are hidden until their mix arrives, so a recycled view never briefly
			// shows the previous document.
			if (!item.isCached()) itemView.setBlank();
			
			item.loadMix(new Runnable() {
				@Override
				public void run() {
					// If the view was rebound to another document while loading, the stale result
					// is dropped.
					if (item.getId().equals(itemView.getTag())) {
						try {
							itemView.set(item);
							itemView.setRunnable(new Runnable() {
								@Override
								public void run() {
									// The mix is loaded again at tap time, so the callback and
									// DocumentDialog get a loaded document.
									item.loadMix(new Runnable() {
										@Override
										public void run() {
											if (onSelected != null) {
												onSelected.run(item);
												dismiss();
											} else {
												new DocumentDialog(upLayout, item, new Runnable() {
													@Override
													public void run() {
														list.refreshList();
													}
												});
											}
										}
									});
								}
							}, 
							// long press opens the manage menu only for managers or the author, and not while selecting
							(item.canManage() || upLayout.user.id.equalsIgnoreCase(item.getUserId())) && onSelected == null ? 
							new Utils.OnMotionEvent() {
								@Override
								public void run(MotionEvent e) {
									// The shared docs list is passed so a delete can remove the
									// entry before the list refreshes.
									showMananeMenu(item, docs, new Runnable() {
										@Override
										public void run() {
											list.refreshList();
										}
									});
								}
							} : null
							);
						} catch (Error e) {
						} catch (Exception e) {
						}
					}
				}
			});
		} catch (Error e) {
		} catch (Exception e) {
		}
		// Returned at once; its contents are filled in later by the loadMix callback.
		return convertView;
	}
	/**
	 * Row view: a mix summary with a cover sign drawn over its top 128 scaled pixels.
	 */
	private class DocItemView extends FrameLayout {
		private final MixSummaryView content;
		private final CoverSign sign;
		public DocItemView() {
			super(upLayout.context);
			setBackgroundColor(Skin.BG);
			
			content = new MixSummaryView(upLayout, Skin.BG, UpLayout.scale(10));
			content.setPadding(UpLayout.scale(35), UpLayout.scale(35), UpLayout.scale(35), UpLayout.scale(35));
			addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			sign = new CoverSign(context);
			// Stays hidden until setSign finds a positive sign resource.
			sign.setVisibility(FrameLayout.GONE);
			addView(sign, new LayoutParams(LayoutParams.MATCH_PARENT, UpLayout.scale(128)));
		}
		public void setBlank() {setVisibility(INVISIBLE);}
		/**
		 * With no mix this does nothing, so a row blanked by setBlank stays invisible.
		 */
		public void set(Doc item) {
			if (item.getMix() != null) {
				try {
					setSign(item);
					// Passes the list's scrolling state and shared bitmap cache on to the summary
					// view.
					content.setMix(item.getMix(), list.isScrolling(), list.bitmapCache);
				} catch (Error e) {
					Alert.toast(upLayout.context, "Error:" + e.getLocalizedMessage());
				} catch (Exception e) {
					Alert.toast(upLayout.context, "Exception:" + e.getLocalizedMessage());
				}
				setVisibility(VISIBLE);
			}
		}
		
		/**
		 * Touch handling is decided when the row is bound. A row bound mid-scroll gets no listener
		 * and ignores taps until it is bound again.
		 */
		private void setRunnable(Runnable runnable, Utils.OnMotionEvent onLongPress) {
			if (list.isScrolling()) {
				setClickable(false);
				setOnTouchListener(null);
			} else {
				setClickable(true);
				setOnTouchListener(new TouchListener(this, runnable, onLongPress).setBg(Skin.BG, Skin.BG_PRESSED));
			}
		}
		
		private void setSign(final Doc item) {
			// A null item maps to -1; any value of zero or below hides the sign.
			sign.res = (item == null) ? -1 : item.getSign();
			sign.postInvalidate();
			sign.setVisibility( (sign.res <= 0) ? GONE : VISIBLE );
		}
	}
	
	
	@Override
	protected final void loadItems(final int loadMode) {
		// true means refresh (replace docs); false means load the next page (append).
		final boolean getNewest = list.shouldGetLatest(loadMode);
			
		// The host comes from substituting the column's domain into the template; for example,
		// domain "abc" gives abc.columns.example.
		String url = "http://domain.columns.example/content/content_list.php".replace("domain", column.domain);
		url += "?" + upLayout.user.getUrlArgu();
		url += "&column_id=" + column.id;
		url += "&user_id=";
		url += "&type=document";
		url += "&mode=" + mode;
		url += "&province=" + Uri.encode(upLayout.user.profile.province);
		url += "&city=" + Uri.encode(upLayout.user.profile.city);
		// Paging cursor: the id of the last loaded document. It is omitted on refresh or when the
		// list is empty, so the first page is fetched.
		if (!getNewest && docs.size() > 0) url += "&lastid=" + docs.get(docs.size() - 1).getId();
		
		Network.getLines(upLayout.user, 
			url,
			new Utils.StringRunnable() {
				@Override
				public void run(String rtn) {
					list.showError(rtn);
				}
			},
			new Utils.StringListRunnable() {
				@Override
				public void run(ArrayList<String> lines) {
					try {
						ArrayList<Doc> newDoc = Content.parseContentLines(upLayout.user, lines);
						// Cleared only after parsing succeeds, so a parse failure leaves the old
						// list visible.
						if (getNewest) docs.clear();
						if (newDoc != null) {
							for (int i = 0; i < newDoc.size(); i++) docs.add(newDoc.get(i));
						}
						list.refreshList();
						// After a refresh, the update time is stamped and the list scrolls to the
						// top.
						if (getNewest) {
							list.setHeaderLastUpdate();
							list.setSelection(0);
						}
					} catch (Error e) {
						list.showError(e.getLocalizedMessage());
					} catch (Exception e) {
						list.showError(e.getLocalizedMessage());
					}
				}
			}
		);
	}
	
	/**
	 * Only Content items get a menu. Users who fail canManage, such as the author, see only
	 * delete.
	 */
	protected void showMananeMenu(final Doc doc, final ArrayList<Doc> docs, final Runnable onRefresh) {
		if (doc instanceof Content) {
			final Content content = (Content)doc;
			final MenuList menu = new MenuList(context);
			if (doc.canManage()){ 
				menu.addLine(R.string.setpriority, new Runnable() {
					@Override
					public void run() {
						Menu.hide(context);
						content.setPriority(onRefresh);
					}
				});
				menu.addLine(R.string.fowward_to_document, new Runnable() {
					@Override
					public void run() {
						Menu.hide(context);
						Progress.show(context, context.getString(R.string.waiting));
						content.loadMix(new Runnable() {
							@Override
							public void run() {
								// The document is forwarded into a column the user picks from
								// their owned columns.
								new ColumnSelectorOwned(upLayout, context.getString(R.string.myownedcolumn), null, new Column.OnColumnReady() {
									@Override
									public void run(Column column) {
										DocumentAdd.submit(upLayout, column, content.getMix(), content.mixUrl,false,  new Runnable() {
											@Override
											public void run() {
												Alert.toast(context, R.string.submit_ok);
											}
										});
									}
								});
							}
						});
					}
				});
				menu.addLine(R.string.fowward_to_articals, new Runnable() {
					@Override
					public void run() {
						Menu.hide(context);
						Progress.show(context, context.getString(R.string.waiting));
						content.loadMix(new Runnable() {
							@Override
							public void run() {
								QuestionAdd.submit(upLayout, content.getMix(), content.mixUrl, "", new Runnable() {
									@Override
									public void run() {
										Alert.toast(context, R.string.submit_ok);
									}
								});
							}
						});
					}
				});
				menu.addLine(R.string.push, new Runnable() {
					@Override
					public void run() {
						Menu.hide(context);
						Progress.show(context, context.getString(R.string.waiting));
						content.loadMix(new Runnable() {
							@Override
							public void run() {
								// Progress is hidden during the confirm and shown again only if
								// the user accepts; push() hides it when the request ends.
								Progress.hide(context);
								Confirm.confirm(context, context.getString(R.string.cfm_push), new Runnable() {
									@Override
									public void run() {
										Progress.show(context, context.getString(R.string.waiting));
										push(content);
									}
								}, null);
							}
						});
					}
				});
				menu.addLine(R.string.pushhistory, new Runnable() {
					@Override
					public void run() {
						Menu.hide(context);
						// Opens the push history of this list's column, not of the selected
						// document.
						new ContentPushHistory(upLayout, column);
					}
				});
			}
			menu.addLine(R.string.delete, new Runnable() {
				@Override
				public void run() {
					Menu.hide(context);
					Confirm.confirm(context, context.getString(R.string.cfm_delete), new Runnable() {
						@Override
						public void run() {
							content.remove(docs, onRefresh);
						}
					}, null);
				}
			});
			Menu.show(menu);
		}
	}
	/**
	 * Sends the document's title or summary, summary and app URL, each URL-encoded, as a push for
	 * this column. Success and error both hide the progress and show the returned text in an
	 * alert.
	 */
	private void push(final Content content) {
		final Push.PushUnit unit = new Push.PushUnit();
		unit.title = content.getTitleOrSummary();
		unit.message = content.getSummary();
		unit.url = content.getAppUrl();
		unit.icon = content.getFavoriteIcon();		
		
		String url = "http://push.columns.example/reminder/column_push.php";
		url += "?" + upLayout.user.getUrlArgu();
		url += "&title=" + Uri.encode(unit.title);
		url += "&message=" + Uri.encode(unit.message);
		url += "&url=" + Uri.encode(unit.url);
		url += "&column_id=" + column.id;
		
		Network.getResult(upLayout.user, url, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				Progress.hide(context);
				Alert.alert(context, rtn);
			}
		}, new Utils.StringRunnable() {
			@Override
			public void run(String e) {
				Progress.hide(context);
				Alert.alert(context, e);
			}
		});
	}
}
