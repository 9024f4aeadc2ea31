/*
 * Decodes a dictionary entry after the base header: an int Id, then Name and ShortName as
 * length-prefixed UTF-16 char arrays.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TrRec_ValDict extends Transaction {
	public int Id;
	public char Name[];
	public char ShortName[];
	public TrRec_ValDict(){
		super('\0');
		Id = 0;
	}
	
	public boolean parseRecv(ByteBuffer data){
		if(!super.parseRecv(data)) return false;
		Id = data.getInt();
		// The prefix counts bytes, so a prefix of 6 becomes 3 chars, read as three shorts.
		short len = (short) (data.getShort() / 2);
		Name = new char[len];
		for(int i=0;i<len;i++){
			Name[i] = (char)data.getShort();
		}
		len = (short) (data.getShort() / 2);
		ShortName = new char[len];
		for(int i=0;i<len;i++){
			ShortName[i] = (char)data.getShort();
		}
		return true;
	}
}
