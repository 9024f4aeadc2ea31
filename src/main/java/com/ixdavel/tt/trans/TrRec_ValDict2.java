/*
 * Decodes the TrRec_ValDict layout plus Descr and DescrURL. These are read as two more
 * length-prefixed UTF-16 strings after ShortName, in that fixed order.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TrRec_ValDict2 extends Transaction {
	public int Id;
	public char Name[];
	public char ShortName[];
	public char Descr[];
	public char DescrURL[];
	public TrRec_ValDict2(){
		super('\0');
		// Id stays 0 and all four arrays stay null until parseRecv succeeds.
		Id = 0;
	}
	
	public boolean parseRecv(ByteBuffer data){
		if(!super.parseRecv(data)) return false;
		Id = data.getInt();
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
		// Each string consumes 2 plus its byte count, so Descr starts right after ShortName's last
		// unit.
		len = (short) (data.getShort() / 2);
		Descr = new char[len];
		for(int i=0;i<len;i++){
			Descr[i] = (char)data.getShort();
		}
		len = (short) (data.getShort() / 2);
		DescrURL = new char[len];
		for(int i=0;i<len;i++){
			DescrURL[i] = (char)data.getShort();
		}
		return true;
	}
}
