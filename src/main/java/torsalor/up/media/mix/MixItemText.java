/*
 * Renders a styled text entry and carries its settings. TextInfo is built from a key map and
 * supplies the colors, size, padding, alignment and weight that setLayout applies to the shared
 * text view; toXML writes them back. Editing hands this TextInfo to InputerOfText and calls
 * onRefresh when it reports back.
 */
package torsalor.up.media.mix;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.standard.Menu;
import torsalor.up.standard.Storage;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.MenuList;

public class MixItemText implements MixItem{
	
	public static final String TYPE = "text";
	
	private TextInfo info = null;
	
	public MixItemText(final TextInfo info){
		this.info = info;
	}
	
	@Override
	public void setLayout(final NozaLayout upLayout, final MixItemView layout, final boolean isWaiting) {
		try {
			// Color.parseColor throws IllegalArgumentException on a malformed color string. The
			// catch below then skips every later step of the binding.
			layout.textView.setBackgroundColor(Color.parseColor(info.textBg));
			// Padding is stored unscaled and is converted with Noza.scale on every bind.
			final int padding = Noza.scale(info.padding);
			layout.textView.setPadding(padding, padding, padding, padding);
			layout.textView.setTextSize(info.textSize);
			layout.textView.setTextColor(Color.parseColor(info.textColor));
			// Any gravity other than right or center, including null, aligns the text left.
			if ("right".equalsIgnoreCase(info.gravity)) {
				layout.textView.setGravity(Gravity.RIGHT);
			} else if ("center".equalsIgnoreCase(info.gravity)) {
				layout.textView.setGravity(Gravity.CENTER);
			} else {
				layout.textView.setGravity(Gravity.LEFT);
			}
			layout.textView.setLineSpacing(Noza.scale(8f), 1.0f);
			layout.textView.setBold(info.bold);
			layout.textView.setEmojiText(info.text);
			layout.textView.setTextSelectable(true);
			
			layout.textView.setVisibility(View.VISIBLE);
			layout.linkView.setVisibility(View.GONE);
			layout.imageView.setVisibility(View.GONE);
			layout.textLink.setVisibility(View.GONE);
			
			// Text items have no tap action, so a handler set while this view showed another item
			// is removed.
			layout.setOnTouchListener(null);
		} catch (Error e) {
		} catch (Exception e) {
		}
	}
	
	public void open(final NozaLayout upLayout){
		
	}
	
	public void upload(final NozaLayout upLayout){
		//do nothing.
	}
	
	public MenuList getMenuList(final NozaLayout upLayout, final Runnable onRefresh){
		final MenuList menu = new MenuList(upLayout.context);
		menu.addLine(R.string.edit, new Runnable(){
			public void run() {
				Menu.hide(upLayout.context);
				new InputerOfText(upLayout, info, new OnTextInfoReady(){
					@Override
					public void run(TextInfo rtn) {
						if(onRefresh != null){	
							onRefresh.run();	
						}
					}
				});
			}
		});
		return menu;
	}
	
	@Override
	public String toXML() {
		return info.toXML();
	}
	
	@Override
	public String toText(){
		// Each text item contributes a newline followed by its text to the toText output.
		return "\n" + info.text;
	}
	
	@Override
	public void attach(ArrayList<String> list){
		//do nothing
	}
	
	@Override
	public void destroy() {
		
	}

	public static abstract class OnTextInfoReady{
		public abstract void run(final TextInfo rtn);
	}
	
	public static class TextInfo{
		
		public String text = "";
		public int textSize = 17;
		public String textColor = "#444444";
		public String textBg = "#F0F0F0";
		public int padding = 0;
		public String gravity = "left";
		public boolean bold = false;
		
		public TextInfo(HashMap<String, String> map){
			if(map != null){
				if(map.containsKey("text")){
					text = Storage.decode(map.get("text"));
				}
				if(map.containsKey("size")){
					// Numeric fields go through Utilities.getInt, with the current default passed
					// as the second argument.
					textSize = Utilities.getInt(map.get("size"), textSize);
				}
				if(map.containsKey("color")){
					textColor = map.get("color");
				}
				if(map.containsKey("bg")){
					textBg = map.get("bg");
				}
				if(map.containsKey("padding")){
					padding = Utilities.getInt(map.get("padding"), padding);
				}
				if(map.containsKey("gravity")){
					gravity = map.get("gravity");
				}
				if(map.containsKey("bold")){
					final String b = map.get("bold");
					// Accepts 1 or true in any letter case, while toXML writes true or false.
					bold = "1".equalsIgnoreCase(b) || "true".equalsIgnoreCase(b);
				}
			}
		}
		public TextInfo(){
			
		}
		
		/**
		 * Unlike text, the color, bg and gravity values are written without Storage.encode, in the
		 * same key names the map constructor reads.
		 */
		public String toXML(){
			String rtn = "";
			rtn += "type=text;";
			rtn += "text=" + Storage.encode(text) + ";";
			rtn += "size=" + textSize + ";";
			rtn += "color=" + textColor + ";";
			rtn += "bg=" + textBg + ";";
			rtn += "padding=" + padding + ";";
			rtn += "gravity=" + gravity + ";";
			rtn += "bold=" + bold + ";";
			return rtn;
		}
		
	}
	
}
