/*
 * Byte helpers for the packet code: conversion between a short and two big-endian bytes, and an
 * additive checksum.
 */
package cn.com.bradenia.ihouse.protocol.asp;

public class Toolkit {
    /**
     * Returns -1 unless exactly two bytes are given; {0x01, 0x02} yields 0x0102 = 258.
     */
    public static short byte2short(byte[] data) {
    	if(data.length!=2){
    		return -1;
    	}
        short num = 0;
        num += (data[1] & 0x00ff);
        num += (data[0] << 8 & 0xff00);
        return num;
    }
    public static byte[] short2byte(short num) {
        byte[] data = new byte[2];
        data[1] = (byte) (num % 256);
        data[0] = (byte) ((num>>8) % 0x100);
        return data;
    }
    /**
     * Adds every byte with wraparound modulo 256; an empty array gives 0.
     */
    public static byte calculateCS(byte[] data) {
    	if(data == null) {
    		throw new IllegalArgumentException("data is null"); 
    	}
    	byte cs=0x00;
		for(int i=0;i<data.length;i++) {
			cs+=data[i];
		}		
		return cs;
	}   
}
