/*
 * Holds a map from short message keys to text, together with a version and an LCID, filled either
 * from a received ByteBuffer or from a file in the app's files directory. parseRecv and load each
 * clear the map before refilling it, and save writes the same fields in the format load reads.
 * getResultStr looks up a key and gives an empty string when it is absent.
 */
package com.ixdavel.tt.trans;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

public class TTResults {
	private TVersion dv = new TVersion();
	/**
	 * 1033 is also the value clear restores.
	 */
	private int LCID = 1033;
	private TreeMap<Short , String> keys = new TreeMap<Short , String>();

	public TTResults(){}
	public TTResults(TTResults results){
		this.dv = new TVersion(results.getVer());
		this.LCID = results.getLCID();
        this.keys = new TreeMap<Short , String>(results.keys);
    }
	public boolean parseRecv(ByteBuffer buf) {
		keys.clear();
		// Reads, in the buffer's byte order, an int version, an int LCID and a short count, then
		// for each entry a short key, a short length and the chars; a key seen twice keeps its
		// last text.
		dv.put(buf.getInt());
		LCID = buf.getInt();
		int count = buf.getShort();

		for (short i=0; i<count; i++){
			short key = buf.getShort();
			// The length field counts bytes and is halved to get the char count: 10 gives 5 chars.
			int len = (short) (buf.getShort()/2);
			char[] chars = new char[len];
			for (int j=0; j<len; j++) chars[j]=(char) buf.getShort();
			String s =  new String(chars);
			keys.put(key, s);
			
		}
		return true;
	}
	public String getResultStr(short msgKey){
		String s;
		if (keys.containsKey(msgKey)){
			s = keys.get(msgKey);
		} else {
			s = "";
		}
		return s;
	}
	public TVersion getVerForLCID(int LCID) {
		// The argument is truncated to short before comparison; a mismatch gives a version built
		// from 0.
		return ((short)LCID==this.LCID) ? new TVersion(this.dv): new TVersion(0L);
	}
	protected void clear(){
		dv.put(0L);
		LCID=1033;
		keys.clear();
	}
	public TVersion getVer(){
		return dv;
	}
	public TVersion getVer(int LCID){
		return dv.getVerForLCID(this.LCID, LCID);
	}
	int getLCID(){
		return this.LCID;
	}
	public void load(Context ctx, String fileName){
		keys.clear();
		try {
			FileInputStream f = new FileInputStream(new File(ctx.getFilesDir(), fileName));
			DataInputStream ds = new DataInputStream(f);
			try {
			// Only a file starting with format marker 1 is read; any other marker leaves the map
			// empty and the version and LCID unchanged. An IOException resets the version to 0,
			// possibly after some entries were already added.
			if (ds.readInt()==1){
				dv.put(ds.readInt());
				LCID = ds.readInt();
				int cnt = ds.readInt();
				for (int i=0; i<cnt; i++){
					int key = ds.readInt();
					String text = ds.readUTF();
					keys.put((short) key, text);
				}
			}
			} finally {
				ds.close();
			}
		} catch (IOException e) {
			dv.put( 0L );
		}
	}
	public void save(Context ctx, String fileName){
		try {
			FileOutputStream f = new FileOutputStream(new File(ctx.getFilesDir(), fileName));
			DataOutputStream ds = new DataOutputStream(f);
			try {
			// Writes marker 1, version, LCID and count, then each key as an int and its text in
			// modified UTF-8, matching load; the TreeMap yields keys in ascending order.
			ds.writeInt(1);
			ds.writeInt(dv.getInt());
			ds.writeInt(LCID);
			ds.writeInt(keys.size());
			for (Map.Entry<Short, String> a : keys.entrySet()){
				Short key = a.getKey();
				String text = a.getValue();
				ds.writeInt(key);
				ds.writeUTF(text);
			}
			ds.flush();
			} finally {
				ds.close();
			}
		} catch (IOException e) {
			dv.put( 0L );
		}
	}
}
