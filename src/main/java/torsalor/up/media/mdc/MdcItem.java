/*
 * Describes one entry of a media collection and classifies it by its type string to pick a
 * drawable for display.
 */
package torsalor.up.media.mdc;

import torsalor.noza.R;

public class MdcItem {
	
	public String name = "";
	public String description = "";
	public String thumbnail = "";
	public String url = "";
	public String link = "";
	public String length = "";
	public String type = "";
	public boolean isAd = false;
	
	public boolean isAudio() {
		// Comparisons are exact and case-sensitive, so "MP3" is not audio; type must not be null.
		return type.equals("mp3");
	}
	public boolean isVideo() {
		return type.equals("mp4");
	}
	public boolean isEbo() {
		return type.equals("ebo");
	}
	public boolean isGal() {
		return type.equals("gal");
	}
	public boolean isMdc() {
		return type.equals("mdc");
	}
	public boolean isImage() {
		return type.equals("jpg") || type.equals("jpeg") || type.equals("png") || type.equals("gif");
	}
	
	public int getIconRes() {
		// Image types are not checked in this chain, so a "png" item gets file_unknown.
		return isAudio() ? R.drawable.file_audio : 
					isVideo() ? R.drawable.file_video : 
						isEbo() ? R.drawable.file_ebo : 
							isGal() ? R.drawable.file_gal:
								isMdc() ? R.drawable.file_mdc : R.drawable.file_unknown;
	}
	
	public String encodedThumbnail = "";
	public String encodedUrl = "";
	
}
