/*
 * Computes a 32-bit Murmur-style hash over the first len bytes of a key and returns it in a long;
 * main prints the hash of a few sample strings encoded as UTF-8.
 */
package com.fenmemex.dmfile.metadb;

import java.io.UnsupportedEncodingException;

public class DbKeyHashImpl implements IDbKeyHash {

    // Murmur-style 32 bit hash, computed in a long and masked to 32 bits.
    @Override
    public long hash(byte[] key, int len) {
        int seed = 25051974;
        int m = 0x5bd1e995;
        int r = 24;
        // Mixing the length into the seed makes keys that share leading bytes but differ in len
        // start from different states.
        long h = seed ^ len;

        int data = 0;

        while(len>=4) {
            // Each group of four bytes is read little-endian into one 32-bit word.
            long k = key[data] & 0xFF;
            k |= (key[data+1] & 0xFF) << 8;
            k |= (key[data+2] & 0xFF) << 16;
            k |= (key[data+3] & 0xFF) << 24;
            
            k *= m;
            // Masking after every multiply keeps only the low 32 bits, as unsigned 32-bit overflow
            // would.
            k &= 0xFFFFFFFFL;
            k ^= (k >> r);
            k *= m;
            k &= 0xFFFFFFFFL;
            
            h *= m;
            h &= 0xFFFFFFFFL;
            h ^= k;

            data += 4;
            len -= 4;
        }
          
        // The cases have no break, so a 3-byte tail mixes bytes 2, 1 and 0 before one multiply,
        // and a 0-byte tail goes straight to the final mix.
        switch(len) {
            case 3: h ^= (key[data+2] & 0xFF) << 16;
            case 2: h ^= (key[data+1] & 0xFF) << 8; 
            case 1: h ^= key[data] & 0xFF;
                    h *= m;
                    h &= 0xFFFFFFFFL;
        };

        // The final shifts and multiply fold high bits into the low bits.
        h ^= h >> 13;
        h *= m;
        h &= 0xFFFFFFFFL;
        h ^= h >> 15;

        return h;
    }

    private static String [] inputData = new String []{
        "Foo bar yuk",
        "now is the time for all good men",
        "Utf8 encoded: На берегу пустынных волн",
        "1111111111111111",
        "",
    };

    public static void main(String[] args)
    {
        DbKeyHashImpl impl = new DbKeyHashImpl(); 
        for(String input:inputData)
        {
            byte [] tohash = null;
            try {
                tohash = input.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The cast keeps the low 32 bits so the hash prints as up to eight hex digits.
            int hashed = (int) impl.hash(tohash, tohash.length);
            System.out.println(String.format("%s hash %x", input, hashed));
        }
    }

}
