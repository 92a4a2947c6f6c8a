/*
 * Shows a two-pane table of contents. On the left, a 200-unit list shows categories, with only the
 * current one expanded into its sections. On the right, a CnListView takes its count, views and
 * loading from the getItemCount, getItemView and loadItems hooks, which return nothing here. init
 * fetches the contents document and checks and parses it before building either pane. Picking a
 * category or section updates currentCategory and currentSection, rebuilds or repaints the left
 * list, and reloads the right list.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.file.TocViewer;

public class CategoryLayout extends LinearLayout {
	
    private final ArrayList<CategoryItem> items = new ArrayList<CategoryItem>();
    /**
     * These three fields are set only by the private init and stay null until a valid contents
     * document arrives.
     */
    protected TocViewer.Toc toc = null;
    protected TocViewer.Toc.TocCategory currentCategory = null;
    protected TocViewer.Toc.TocSection currentSection = null;
    
    protected BaseAdapter adapter;
    protected ListView categories;
    public CnListView list;
    
    final private UpLayout upLayout;
    final private Context context;
    
    public CategoryLayout(final UpLayout upLayout) {
    	super(upLayout.context);
    	this.upLayout = upLayout;
    	this.context = upLayout.context;
    }
    
    public void init(final String contentUrl, final boolean canLoadMore) {
    	// The first callback only toasts the string passed to it; the second validates and parses
    	// the response.
    	Network.getResult(upLayout.user, contentUrl,
    			new Utils.StringRunnable() {
					@Override
					public void run(String rtn) {
						Alert.toast(upLayout.context, rtn);
					}
    			},
    			new Utils.StringRunnable() {
					@Override
					public void run(String rtn) {
						// The trimmed response must start with "<toc". Anything else, including
						// null or blank, ends with the refresh-error toast and no layout is built.
						if (rtn == null || rtn.trim().length() == 0 || !rtn.trim().startsWith("<toc")) {
							Alert.toast(upLayout.context, R.string.error_refresh);
							return;
						}
						try {
							final TocViewer.Toc toc = new TocViewer.Toc(upLayout.user).parse(rtn);
							// These two checks guard the private init, which reads the first
							// category and that category's first section without checking.
							if (toc.categories.size() == 0) {
								Alert.toast(upLayout.context, "Size of categories is 0.");
								return;
							}
							final TocViewer.Toc.TocCategory c = toc.categories.get(0);
							if (c.sections.size() == 0) {
								Alert.toast(upLayout.context, "Size of sections in first category is 0.");
								return;
							}
							init(toc, canLoadMore);
						} catch (Error e) {
							Progress.hide(upLayout.context);
							Alert.toast(upLayout.context, e.getLocalizedMessage());
							return;
						} catch (Exception e) {
							Progress.hide(upLayout.context);
							Alert.toast(upLayout.context, e.getLocalizedMessage());
							return;
						}
					}
    			}
    	);
    }
    
    /**
     * Precondition: the first category exists and has a section. Both are selected, the panes are
     * built, and then the left list is filled and the right list gets its first load.
     */
    private void init(final TocViewer.Toc toc, final boolean canLoadMore) {
    	this.toc = toc;
    	currentCategory = toc.categories.get(0);
    	currentSection = currentCategory.sections.get(0);
    	
    	categories = new ListView(context);
		categories.setBackgroundColor(Color.WHITE);
		categories.setDivider(new ColorDrawable(Skin.LINE));
		categories.setDividerHeight(1);
		categories.setCacheColorHint(Color.TRANSPARENT);
		categories.setScrollbarFadingEnabled(false);
		categories.setVerticalScrollBarEnabled(false);
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {return items.size();}
			@Override
			public Object getItem(int position) {return position;}
			@Override
			public long getItemId(int position) {return position;}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) convertView = new TextItem(context);
				final CategoryItem item = items.get(position);
				// Header rows compare against currentCategory and section rows against
				// currentSection, so both the expanded header and the chosen section are
				// highlighted.
				final boolean isSelected = item.section == null ?
						item.category.equals(currentCategory) : item.section.equals(currentSection);
				((TextItem)convertView).set(
					item, 
					isSelected,
					isSelected ? null : new Runnable() {
						@Override
						public void run() {
							if (item.section == null) {
								// A category with no sections cannot be chosen, since a current
								// section is always required; in that case the right list is not
								// reloaded either.
								if (item.category.sections.size() == 0) return;
								currentCategory = item.category;
								currentSection = item.category.sections.get(0);
								// Changing category needs refresh() to collapse the old category
								// and expand the new one; a section change only needs a repaint
								// for the highlight.
								refresh();
							} else {
								currentSection = item.section;
								adapter.notifyDataSetChanged();
							}
							list.refreshData(-1);
						}
				});
				return convertView;
			}
		};
		categories.setAdapter(adapter);
		
		final FrameLayout blank = new FrameLayout(context);
		blank.setBackgroundColor(Color.TRANSPARENT);
		blank.setPadding(0, UpLayout.scale(15), 0, 0);
    	// Item count, views and loading are forwarded to this layout's hooks, so a subclass
    	// controls the right pane by overriding them.
    	list = new CnListView(upLayout, null, null, blank, toc.hint, false, false, canLoadMore) {
			@Override
			public int getItemCount() { 
				return CategoryLayout.this.getItemCount();
			}
			@Override
			protected View getItemView(int position, View convertView, ViewGroup parent) {
				return CategoryLayout.this.getItemView(position, convertView, parent);
			}
			@Override
			protected final void loadItems(final int loadMode) {
				CategoryLayout.this.loadItems(loadMode);
			}
    	};
    	list.setDividerHeight(0);
        
    	this.setBackgroundColor(Color.WHITE);
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.addView(categories, new LinearLayout.LayoutParams(
        		UpLayout.scale(200), LinearLayout.LayoutParams.FILL_PARENT));
        this.addView(new LineVertical(context));
        this.addView(list, new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    	
    	refresh();
    	list.refreshData(-1);
    }
    
    private void refresh() {
    	// Rebuilds the flat row list: one header per category, with the current category's
    	// sections listed right after its header. With categories A and B, where A is current and
    	// has sections a1 and a2, the rows are A, - a1, - a2, B.
    	items.clear();
    	for (int i = 0; i < toc.categories.size(); i ++) {
    		TocViewer.Toc.TocCategory c = toc.categories.get(i);
    		items.add(new CategoryItem(c, null));
    		if (c.equals(currentCategory)) {
    			for (int j = 0; j < c.sections.size(); j ++) {
    				TocViewer.Toc.TocSection s = c.sections.get(j);
        			items.add(new CategoryItem(c, s));
    			}
    		}
    	}
    	adapter.notifyDataSetChanged();
    }
    
    protected int getItemCount() {
    	return 0;
    }
    
    protected View getItemView(final int position, final View convertView, final ViewGroup parent) {
    	return null;
    }
    
    protected void loadItems(final int loadMode) {}
    
    public static class CategoryItem {
    	
    	public TocViewer.Toc.TocCategory category;
    	public TocViewer.Toc.TocSection section;
    	public String name;
    	
    	public CategoryItem(final TocViewer.Toc.TocCategory category, final TocViewer.Toc.TocSection section) {
    		this.category = category;
    		this.section = section;
    		this.name = section == null ? category.title : "- " + section.title;
    	}
    }
    
    public static class TextItem extends LinearLayout {
    	
    	final private ImageView icon;
    	final private CnTextView text;
    	
    	public TextItem(final Context context) {
    		super(context);
    		this.setBackgroundColor(Color.WHITE);
    		int p = UpLayout.scale(15);
    		this.setPadding(p, p, p, p);
    		this.setOrientation(LinearLayout.HORIZONTAL);
    		this.setGravity(Gravity.CENTER_VERTICAL);
    		
            icon = new ImageView(context);
            
            text = new CnTextView(context);
			text.setBackgroundColor(Color.TRANSPARENT);
			text.setPadding(UpLayout.scale(5), 0, 0, 0);
			
    		this.addView(icon, UpLayout.scale(24), UpLayout.scale(24));
    		this.addView(text, new LinearLayout.LayoutParams(
    				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    	}
    	
    	public void set(final CategoryItem item, final boolean isSelected, final Runnable onClick) {
    		icon.setImageResource(isSelected ? R.drawable.folder_expand : R.drawable.folder_collapse);
    		// INVISIBLE keeps the icon's 24-unit space on section rows, so their text lines up
    		// with header text.
    		icon.setVisibility(item.section == null ? View.VISIBLE : View.INVISIBLE);
    		text.setTextColor(isSelected ? Skin.COLOR : Skin.COLOR_DARK);
    		text.setBold(isSelected);
    		text.setText(item.name);
    		text.setTextSize(item.section == null ? 15 : 13);
    		// The adapter reuses views, so both branches reset the touch state, and a reused row
    		// that was clickable becomes inert once it turns selected.
    		if (onClick != null) {
    			this.setOnTouchListener(new TouchListener(
					this, onClick, null)
					.setBg(Color.WHITE, Skin.BG_PRESSED));
    		} else {
    			this.setClickable(false);
    			this.setOnTouchListener(null);
    		}
    	}
    }
}
