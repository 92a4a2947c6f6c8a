/*
 * Shows a company's promotion entries in a list dialog and lets the user add or delete them
 * through the service. loadItems fetches the promotion XML on a worker thread, parses it into a
 * fresh Promotion and swaps it in on the UI thread. getItemView then draws each entry as either a
 * link (non-blank url) or a column (no url). Adding starts from the title-bar menu: a column goes
 * straight to add(), while tasks, documents and questions become links via addDoc and addLink.
 * addLink uploads the icon on a worker thread before add() sends the request. Both add() and
 * remove() reload the list when their request callback runs.
 */
package torsalor.noza.company;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.noza.column.Column;
import torsalor.noza.column.ColumnList;
import torsalor.noza.column.ColumnViewer;
import torsalor.noza.column.content.DocumentList;
import torsalor.noza.column.content.TaskList;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionList;
import torsalor.up.doc.Doc;
import torsalor.up.mix.Item;
import torsalor.up.mix.ItemLink;
import torsalor.up.mix.ItemLinkEditor;
import torsalor.up.util.Cacher;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.ListItemView;
import torsalor.up.util.layout.MenuList;
import torsalor.up.util.layout.PromotionLayout;

public class CompanyPromotions extends UpListDialog {
	/**
	 * promotion starts as an empty Promotion so the dialog shows no entries until a load replaces
	 * it; the final refreshData(150) call comes after the title menu is wired.
	 */
	public CompanyPromotions(final UpLayout upLayout, final Company company) {
		super(upLayout, R.string.nocontent, false, false, false);
		this.company = company;
		this.promotion = new PromotionLayout.Promotion(upLayout.user);
		frame.title.setText(company.shortname);
		frame.titleLayout.menu.icon.setImageResource(R.drawable.menu_add);
		// Every menu line hides the menu before opening its picker, and every path ends in add(),
		// directly for a column or through addDoc/addLink otherwise.
		frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				final MenuList menu = new MenuList(context);
				menu.addLine(R.string.column, new Runnable() {
					@Override
					public void run() {
						Menu.hide(context);
						// A picked column is stored by id only, with url left null; that missing
						// url is what getItemView and the tap handler use to treat the entry as a
						// column.
						new ColumnList(upLayout, Column.MODE_NEW, null, null, true, new Column.OnColumnReady() {
							@Override
							public void run(Column column) {
								PromotionLayout.Promotion.PromotionItem item = new PromotionLayout.Promotion.PromotionItem();
								item.columnId = column.id;
								add(item);
							}
						});
					}
				});
				menu.addLine(R.string.task, new Runnable() {
					@Override
					public void run() {
						Menu.hide(context);
						// Tasks and documents are chosen from this company's own columns
						// (MODE_COMPANY with the company shortname), then the chosen doc is turned
						// into a link.
						new ColumnList(upLayout, Column.MODE_COMPANY, null, company.shortname, false, new Column.OnColumnReady() {
							@Override
							public void run(Column column) {
								new TaskList(upLayout, column, 0, new Doc.OnDocReady() {
									@Override
									public void run(Doc doc) {
										addDoc(doc);
									}
								});
							}
						});
					}
				});
				menu.addLine(R.string.document, new Runnable() {
					@Override
					public void run() {
						Menu.hide(context);
						new ColumnList(upLayout, Column.MODE_COMPANY, null, company.shortname, false, new Column.OnColumnReady() {
							@Override
							public void run(Column column) {
								new DocumentList(upLayout, column, 0, null, new Doc.OnDocReady() {
									@Override
									public void run(Doc doc) {
										addDoc(doc);
									}
								});
							}
						});
					}
				});
				menu.addLine(R.string.articals, new Runnable() {
					@Override
					public void run() {
						Menu.hide(context);
						// Questions come from the MODE_COACH list, which is not filtered by
						// company.
						new QuestionList(upLayout, Question.MODE_COACH, null, null, new Doc.OnDocReady() {
							@Override
							public void run(Doc doc) {
								addDoc(doc);
							}
						});
					}
				});
				menu.addLine(R.string.link, new Runnable() {
					@Override
					public void run() {
						Menu.hide(context);
						// A null link opens the editor empty, so the user enters the whole link by
						// hand.
						addLink(null);
					}
				});
				Menu.show(menu);
			}
		});
		list.refreshData(150);
	}
	
	/**
	 * Prefills a link from the doc, using its app url as the link and its title or summary as the
	 * text, so the user can still edit it in addLink before anything is sent.
	 */
	private void addDoc(Doc doc) {
		ItemLink link = new ItemLink(upLayout.user);
		link.link = doc.getAppUrl();
		link.text = doc.getTitleOrSummary();
		addLink(link);
	}
	
	/**
	 * The editor's result is processed on a new thread because Url.uploadFile returns the uploaded
	 * icon value that item.icon needs. add() is then posted back to the UI thread, since it shows
	 * progress and refreshes the list.
	 */
	private void addLink(ItemLink link) {
		new ItemLinkEditor(upLayout, link, new Item.OnItemReady() {
			@Override
			public void run(final Item itemLink) {
				new Thread() {
					@Override
					public void run() {
						ItemLink link = (ItemLink)itemLink;
						final PromotionLayout.Promotion.PromotionItem item = new PromotionLayout.Promotion.PromotionItem();
						item.title = link.text;
						// Each progress string from the upload is shown in the progress dialog
						// while the worker thread waits.
						item.icon = Url.uploadFile(upLayout.user, link.icon, "column", new Utils.StringRunnable() {
							@Override
							public void run(String progress) {
								Progress.show(upLayout.context, progress);
							}
						});
						item.url = link.link;
						((Activity)context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								add(item);
							}
						});
					}
				}.start();
			}
		});
	}
	
	/**
	 * Sends a GET to promotion_company_add.php with the company, column id and link fields, then
	 * appends the user's argument string. A missing column id is sent as "0" and other missing
	 * fields as empty strings, so a pure link entry goes out as column_id=0. When Network.exec
	 * runs the callback, the progress dialog closes and the list reloads.
	 */
	private void add(PromotionLayout.Promotion.PromotionItem item) {
		Progress.show(context, context.getString(R.string.waiting));
		String url = "http://user.service.example/promotion_company_add.php";
		url += "?company=" + Encode.encode(company.shortname);
		url += "&column_id=" + (item.columnId == null ? "0" : Encode.encode(item.columnId));
		url += "&title=" + (item.title == null ? "" : Encode.encode(item.title));
		url += "&icon=" + (item.icon == null ? "" : Encode.encode(item.icon));
		url += "&url=" + (item.url == null ? "" : Encode.encode(item.url));
		url += "&" + upLayout.user.getUrlArgu();
		Network.exec(upLayout.user, url, new Runnable() {
			@Override
			public void run() {
				Progress.hide(context);
				list.refreshData(150);
			}
		});
	}
	
	/**
	 * Identifies the entry by column id and url. Here a null column id is sent as an empty value,
	 * and the column id is appended without Encode.encode.
	 */
	private void remove(PromotionLayout.Promotion.PromotionItem item) {
		Progress.show(context, context.getString(R.string.waiting));
		String url = "http://user.service.example/promotion_company_remove.php";
		url += "?company=" + Encode.encode(company.shortname);
		url += "&column_id=" + (item.columnId == null ? "" : item.columnId);
		url += "&url=" + (item.url == null ? "" : Encode.encode(item.url));
		url += "&" + upLayout.user.getUrlArgu();
		Network.exec(upLayout.user, url, new Runnable() {
			@Override
			public void run() {
				Progress.hide(context);
				list.refreshData(150);
			}
		});
	}
	
	/**
	 * Supplies the shortname used in every load, add and remove request.
	 */
	private final Company company;
	/**
	 * Replaced as a whole on the UI thread in loadItems rather than edited in place; a null value
	 * counts as zero items.
	 */
	private PromotionLayout.Promotion promotion = null;
		
	@Override
	protected int getItemCount() {
		return promotion == null ? 0 : promotion.items.size();
	}
	
	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as ListItemView; a null convertView gets a new one.
		if (convertView == null) convertView = new ListItemView(upLayout);
		final ListItemView itemView = (ListItemView)convertView;
		final PromotionLayout.Promotion.PromotionItem item = promotion.items.get(position);
		// A non-blank url means a link entry with its own title, and a blank icon falls back to
		// sign_blank. Otherwise the column is fetched by id and its name and icon are filled in
		// when it arrives.
		if (item.url != null && item.url.trim().length() > 0) {
			itemView.name.setText(item.title);
			if (item.icon == null || item.icon.trim().length() == 0) {
				itemView.icon.setImageResource(R.drawable.sign_blank);
			} else {
				Cacher.setRectIcon(upLayout.user, itemView.icon, item.icon);
			}
		} else {
			Column.retrieveColumn(upLayout.user, item.columnId, new Column.OnColumnReady() {
				@Override
				public void run(Column column) {
					itemView.name.setText(column.name);
					Cacher.setRectIcon(upLayout.user, itemView.icon, column.icon);
				}
			});
		}
		// Promotion rows never show a status line.
		itemView.status.setVisibility(View.GONE);
		// A tap applies the same url test as the drawing code, opening either the url or the
		// column. The motion-event handler offers a delete line that asks for confirmation before
		// calling remove().
		itemView.setOnTouchListener(new TouchListener(itemView, new Runnable() {
			@Override
			public void run() {
				if (item.url != null && item.url.trim().length() > 0) {
					Url.open(upLayout, item.url);
				} else {
					ColumnViewer.open(upLayout, item.columnId, null);
				}
			}
		}, new Utils.OnMotionEvent() {
			@Override
			public void run(MotionEvent event) {
				MenuList menu = new MenuList(context);
				menu.addLine(R.string.delete, new Runnable() {
					@Override
					public void run() {
						Menu.hide(context);
						Confirm.confirm(context, R.string.cfm_delete, new Runnable() {
							@Override
							public void run() {
								remove(item);
							}
						}, null);
					}
				});
				Menu.show(menu);
			}
		}));
		return convertView;
	}
	
	@Override
	protected final void loadItems(int loadMode) {
		new Thread() {
			@Override
			public void run() {
				String xml = Network.getContent(context, "http://user.service.example/promotion_company.php?company=" + Encode.encode(company.shortname));
				final PromotionLayout.Promotion loaded = new PromotionLayout.Promotion(upLayout.user);
				if (xml == null) {
					Alert.toast(context, "xml is null.");
				} else if (!xml.trim().startsWith("<promotion")) {
					Alert.toast(context, "xml format error.");
				} else {
					loaded.parse(xml);
				}
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						promotion = loaded;
						list.refreshList();
					}
				});
			}
		}.start();
	}
}
