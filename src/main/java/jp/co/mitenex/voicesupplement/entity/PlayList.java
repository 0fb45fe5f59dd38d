/*
 * A serializable bean for one playlist: its volume, list number, title, two colour ints, and an
 * array of voice strings. The constructor with arguments sizes that array to SIZE slots.
 */
package jp.co.mitenex.voicesupplement.entity;

import java.io.Serializable;

public class PlayList implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Number of voice slots the constructor with arguments allocates; setVoices can still install
	 * an array of any length.
	 */
	public static final int SIZE = 10;
	private int volumeId;
	private int listNo;
	private String title;
	private int labelColor;
	private int suppleColor;
	
	private String[] voices;
	
	/**
	 * Leaves voices null; toString copes with that by allocating the array on demand.
	 */
	public PlayList(){
	}
	
	public PlayList(int _volumeId, int _listNo, String _title, int _labelColor,
			int _suppleColor) {
		volumeId = _volumeId;
		listNo = _listNo;
		title = _title;
		labelColor = _labelColor;
		suppleColor = _suppleColor;
		
		initVoices();
	}
	
	private void initVoices(){
		voices = new String[SIZE];
	}

	public int getVolumeId() {
		return volumeId;
	}

	public void setVolumeId(int volumeId) {
		this.volumeId = volumeId;
	}

	public int getListNo() {
		return listNo;
	}

	public void setListNo(int listNo) {
		this.listNo = listNo;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getLabelColor() {
		return labelColor;
	}

	public void setLabelColor(int labelColor) {
		this.labelColor = labelColor;
	}

	public int getSuppleColor() {
		return suppleColor;
	}

	public void setSuppleColor(int suppleColor) {
		this.suppleColor = suppleColor;
	}

	public String[] getVoices() {
		return voices;
	}

	public void setVoices(String[] voices) {
		this.voices = voices;
	}
	
	@Override
	public String toString(){
		// Calling toString on an object built with the no-arg constructor changes its state:
		// voices goes from null to an array of ten nulls.
		if(voices == null){
			initVoices();
		}
		
		String voice = "{";
		String s = "";
		// Joins only the non-null entries, with a comma before all but the first, so {"a", null,
		// "b"} prints as "{a,b}" and all-null slots print "{}".
		for(String v : voices){
			if(v != null){
				voice += (s + v);
				s = ",";
			}
		}
		voice += "}";
		
		return String.format("volumeId:%d listNo:%d title:%s labelColor:%d suppleColor:%d voices:%s", volumeId, listNo, title, labelColor, suppleColor, voice);
	}
}
