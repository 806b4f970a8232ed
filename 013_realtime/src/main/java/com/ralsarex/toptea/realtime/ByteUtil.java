/*
 * Helpers for big-endian integer packing, copying part of a byte array and checking dotted IPv4
 * strings.
 */
package com.ralsarex.toptea.realtime;

import java.util.regex.Pattern;

public class ByteUtil {
	
	//将整型数转化为n字节的byte[]
    public byte[] int22byte(int source,int len) {

        byte[] b = new byte[len] ;
        for(int i=0;i<4&&i<len;i++){
            // Writes the value big-endian, for example int22byte(258, 2) gives {1, 2}.
            b[i] = (byte)( (source>>(8*(len-1-i))) & 0xff);
        }
        return b;
    }
    
    /**
     * 得到原来的某一段字节
     * @param arrLen 的到的字节数组的长度
     * @param b 原字节数组
     * @param startIndex 开始复制的原字节数组下标
     */
    public byte[] genByteArr(int arrLen,byte[] b,int startIndex){
    	byte[] temp = new byte[arrLen];
		for(int i=0;i<arrLen;i++){
			// Throws ArrayIndexOutOfBoundsException if startIndex plus arrLen exceeds b.length.
			temp[i] = b[startIndex];
			startIndex++;
		}
		return temp;
    }
    
    /***
     * 检查ip是否合格
     * 只能检查带'.'的
     * @param ip 待检查的ip
     * @return 合格返回true
     */
    public boolean checkIP(String ip){
		boolean isIp = false;
		boolean isItem = true;
		String regex = "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}";
		isIp = Pattern.matches(regex, ip);
		if(isIp){
			String[] ipItems = ip.split("\\.");
			for(int i = 0; i< ipItems.length; i++){
				if(Integer.parseInt(ipItems[i])>=256){
					isItem=false;
				}
			}
		}
		if(isIp&&isItem){
			return true;
		}else{
			return false;
		}
	}

}
