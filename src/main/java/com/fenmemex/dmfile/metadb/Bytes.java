/*
 * Static helpers for the metadb classes: slicing, filling and copying ByteBuffer regions by
 * offset, joining byte-array lists, and converting ints to and from four big-endian bytes. The
 * fill and copy methods all leave the buffer rewound to position zero, not just past the written
 * bytes.
 */
package com.fenmemex.dmfile.metadb;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Utility methods to manipulate ByteBuffer, byte[], etc..
 */
class Bytes {

	private Bytes() {
		// prevent instantiation
	}
	
	/**
	 * Offset counts from the current position and the slice runs to the limit: position 10, offset
	 * 32, limit 100 gives a 58-byte view starting at absolute index 42.
	 */
	static ByteBuffer slice(ByteBuffer b, int offset) {
		int off2 = b.position()+offset;
		return slice(b,off2,b.limit()-off2);
	}
	
	static ByteBuffer slice(ByteBuffer b, int offset,int length){
		int oldpos = b.position();
		int oldlim = b.limit();
		// Limit is set before position so an offset past the old limit does not fail; the view
		// shares content with b, whose position and limit are then restored.
		b.limit(offset+length).position(offset);
		ByteBuffer bb = b.slice();
		b.limit(oldlim).position(oldpos);
		return bb;
	}

	static ByteBuffer fill(ByteBuffer bb, byte v, int length) {
		bb.rewind();
		
		{
			byte[] buf = new byte[length];
			Arrays.fill(buf,v);
			bb.put(buf);
		}
		
		bb.rewind();
		return bb;
	}

    static ByteBuffer fill(ByteBuffer bb, int offset, byte v, int length) {
        bb.position(offset);

        {
            byte[] buf = new byte[length];
            Arrays.fill(buf,v);
            bb.put(buf);
        }

        bb.rewind();
        return bb;
    }

    static ByteBuffer copy(ByteBuffer bb,int offset,byte[] buf,int length) {
        bb.position(offset);
        bb.put(buf, 0, length);
        bb.rewind();
        return bb;
    }
    static ByteBuffer copy(ByteBuffer bb,int offset,byte[] buf,int bufOffset,int length) {
        bb.position(offset);
        bb.put(buf, bufOffset, length);
        bb.rewind();
        return bb;
    }

    static byte[] getBytes(ByteBuffer bb,int offset,int length) {
	    byte[] b = new byte[length];
	    // Reads straight from the backing array, so the buffer must be array-backed; offset counts
	    // from arrayOffset and ignores position.
	    System.arraycopy(bb.array(),bb.arrayOffset()+offset,b,0,length);
        return b;
    }

	static byte[] flatten(ArrayList<byte[]> v,int total) {
	    // A total of zero means the sum is computed here; a nonzero total must be at least the
	    // combined length or the copy throws.
	    if (total==0) {
	        // not known beforehand, do 2 pass
            for (byte[] e:v)
                total+=e.length;
        }
        byte[] b = new byte[total];
        int offset=0;
        for (byte[] e:v) {
            System.arraycopy(e,0,b,offset,e.length);
            offset+=e.length;
        }
        return b;
    }

    static ByteBuffer rewind(ByteBuffer bb) {
        return (ByteBuffer)bb.rewind().limit(bb.capacity());
    }

	static int readInt(byte[] data,int offset) {
		// Masking with 0xff stops sign extension, so bytes 00 00 01 FF give 511, not a negative
		// value.
		return  (data[offset]   & 0xff) << 24 |
				(data[offset+1] & 0xff) << 16 |
				(data[offset+2] & 0xff) << 8 |
				(data[offset+3] & 0xff);
	}

	static void writeInt(int val, byte[] data, int offset){
		data[offset+0]=(byte)((val >>>24)&0xff);
		data[offset+1]=(byte)((val >>>16)&0xff);
		data[offset+2]=(byte)((val >>>8) &0xff);
		data[offset+3]=(byte)((val >>>0) &0xff);
	}

	static boolean arrayCompare(byte[] b1, int bOff1, int bLen1, byte[] b2, int bOff2, int bLen2){
		// Two zero-length ranges compare equal.
		if (bLen1 != bLen2)
			return false;
		for (int i = 0; i < bLen1; i++)
			if (b1[bOff1+i] != b2[bOff2+i])
				return false;
		return true;
	}
}
