/*
 * Turns named components from remote XML into Mix objects. getMix downloads the XML for a URL,
 * with the user's arguments appended, and parses it into a Components object. It caches that
 * object by URL, then looks up the component by name. getMixItems builds the items in a fixed
 * order: an optional summary text, a title/image/keynote triple for each image entry, one buttons
 * item, and finally all alarms.
 */
package torsalor.noza.manager;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.up.mix.Item;
import torsalor.up.mix.ItemImage;
import torsalor.up.mix.ItemText;
import torsalor.up.mix.Mix;
import torsalor.up.mix.buttons.ItemAlarm;
import torsalor.up.mix.buttons.ItemButtons;
import torsalor.up.sns.user.User;
import torsalor.up.util.Network;
import torsalor.up.util.alarm.Option;
import torsalor.up.util.file.LogList;

public class ComponentParser {
	/**
	 * Keyed by the bare URL, without the user arguments. Entries are never removed. A failed
	 * download stores nothing, so the next call downloads again.
	 */
	private final HashMap<String, Components> map = new HashMap<String, Components>();
	
	private final User user;
	private final Context context;
	public ComponentParser(User user) {
		this.user = user;
		this.context = user.context;
	}
	
	/**
	 * Returns null when the XML can't be fetched or no component has the given name. Each case is
	 * logged.
	 */
	public Mix getMix(String url, String name, String date) {
		Mix mix = null;
		Components components = null;
		if (map.containsKey(url)) 
			components = map.get(url);
		else {
			String xml = Network.getContent(context, url+"?"+user.getUrlArgu());
			if (xml==null) {
				LogList.logError("ComponentParser.getMix:"+url, "XML is null.");
				return mix;
			}
			components = new Components(user);
			components.parse(xml);
			map.put(url, components);
		}
		
		if (components==null) {
			LogList.logError("ComponentParser.getMix:"+url, "Components is null.");
		} else {
			Components.Component c = components.findByName(name);
			if (c==null) {
				LogList.logError("ComponentParser.getMix:"+url, "Can't find component by name:"+name);
			} else {
				mix = new Mix();
				mix.setTitle(c.name);
				ArrayList<Item> items = getMixItems(user, c, date);
				for (int i=0; i<items.size(); i++) mix.add(items.get(i));
			}
		}
		return mix;
	}
	
	/**
	 * Alarm items are collected apart from the rest and appended after the buttons item, whatever
	 * their position in the component.
	 */
	public static ArrayList<Item> getMixItems(User user, Components.Component component, String date) {
		final Context context = user.context;
		
		final ArrayList<Item> items = new ArrayList<Item>();
		final ArrayList<Item> alarms = new ArrayList<Item>();
				
		if (component.summary!=null&&component.summary.trim().length()>0) {
			ItemText itemTitle = new ItemText(user);
			itemTitle.textSize = 16;
			itemTitle.textColor = "#444444";
			itemTitle.text = component.summary;
			items.add(itemTitle);
		}
		
		ItemButtons buttons = new ItemButtons(user);		
		// The buttons item always starts with a default first option.
		buttons.options.add(new Option(context, context.getString(R.string.hint_button_option_1)));
		
		for (int j=0; j<component.items.size(); j++) {
			final Components.ComponentItem cItem = component.items.get(j);
			// Entries without a type are skipped. Types are matched ignoring case. Alarm and
			// button entries with a blank title are skipped as well.
			if (cItem.type==null) continue;
			if (cItem.type.equalsIgnoreCase("img")) {
				ItemText itemTitle = new ItemText(user);
				itemTitle.bold = true;
				itemTitle.textSize = 16;
				itemTitle.textColor = "#444444";
				itemTitle.gravity = "center";
				// The title is framed by dashed lines using HTML line breaks.
				itemTitle.text = "-------------------------<br>"+cItem.title+"<br>-------------------------";
				items.add(itemTitle);
				
				ItemImage itemImage = new ItemImage(user);
				itemImage.icon = "http://assets.example/_IMG/"+cItem.file;
				itemImage.text = (cItem.action==null) ? "" : cItem.action;
				items.add(itemImage);
				
				ItemText itemKeynote = new ItemText(user);
				itemKeynote.bold = true;
				itemKeynote.textSize = 12;
				itemKeynote.textColor = "#444444";
				itemKeynote.gravity = "left";
				itemKeynote.padding = 3;
				// A null detail becomes empty. A non-blank detail gets a leading "<br>" unless it
				// already starts with "<br>" or CRLF. For example, keynote "Tip" and detail "Use"
				// give "Tip<br>Use<br>".
				String detail = Network.getContent(context, "http://assets.example/_TXT/"+cItem.detail);
				if (detail==null) detail = "";
				if (detail!=null&&
					detail.trim().length()>0&&
					!detail.startsWith("<br>")&&
					!detail.startsWith("\r\n")) 
						detail = "<br>"+detail;
				String s = (cItem.keynote==null) ? "" : cItem.keynote;
				itemKeynote.text = s+detail;
				String text = itemKeynote.text;
				itemKeynote.text = text+"<br>";
				items.add(itemKeynote);
			} else if (cItem.type.equalsIgnoreCase("alarm")&&
					   cItem.title!=null&&
			           cItem.title.trim().length()>0) {
				ItemAlarm itemAlarm = new ItemAlarm(user);
				itemAlarm.setMessage(cItem.title);
				itemAlarm.setTonePath("default");
				itemAlarm.setToneName(context.getString(R.string.defaulttone));
				itemAlarm.setToneLength(0);
				itemAlarm.setPreview(true);
				// Joins the caller's date and the entry's time with a space. For example, date D
				// and time T give "D T".
				itemAlarm.setTime(date+" "+cItem.time);
				alarms.add(itemAlarm);
			} else if (cItem.type.equalsIgnoreCase("button")&&
					   cItem.title!=null&&
			           cItem.title.trim().length()>0) {
				Option option = new Option(context, cItem.title);				
				option.mode = cItem.mode;
				// The option's url comes from the entry's getimage field.
				option.url = cItem.getimage;
				option.usernamePosition = cItem.usernameposition;
				buttons.options.add(option);
			}
		}
		
		// Guarantees at least two options. With no button entries, the list becomes default 1 plus
		// default 2. With one button entry, the size is already 2 and nothing is added.
		if (buttons.options.size()<2) buttons.options.add(new Option(context, context.getString(R.string.hint_button_option_2)));
		
		items.add(buttons);
		
		for (int i=0; i<alarms.size(); i++) items.add(alarms.get(i));
		
		return items;
	}
}
