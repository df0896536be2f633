/*
 * Computes the MD5 hash of a file's contents as an uppercase hex string, or returns a fixed error
 * message when hashing cannot proceed. The path overload wraps its argument in a File and
 * delegates to the File overload, which reads the file into one byte array, digests it in a single
 * update and formats each digest byte.
 */
package com.norvavel.ebook.uxbook.pageturner;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Digest {

    /**
     * MD5校验工具类，检测含有中文的地址
     *
     * @param pathChinese
     *            待校验文件的路径
     */
    public static String check(String pathChinese) {
        return check(new File(pathChinese));
    }

    /**
     * MD5校验工具类
     *
     * @param f
     *            待校验文件
     */
    public static String check(File f) {

        StringBuilder sb = new StringBuilder();

        String s0 = "无法使用MD5算法，这可能是你的JAVA虚拟机版本太低";
        String s1 = "未能找到文件，请重新定位文件路径";
        String s2 = "文件输入流错误";

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            FileInputStream fs = new FileInputStream(f);
            BufferedInputStream bi = new BufferedInputStream(fs);
            ByteArrayOutputStream bo = new ByteArrayOutputStream(); // 输出缓冲

            // 文件的校验需要整个文件一起参与校验
            // 所以必须要将文件的字节一次性读取到内存中
            // 以下代码用来读取文件到输入缓冲区中
            byte[] b = new byte[bi.available()];
            // The buffer is sized by what available() reports, and the loop below fills it up to
            // that length, stopping early only at end of stream.
            int offset = 0;
            int count;
            // 读满缓冲区为止，空文件时不会反复读取零字节
            while (offset < b.length && (count = bi.read(b, offset, b.length - offset)) != -1) {
                offset += count;
            }

            // 对byte数组进行校验
            md5.update(b);
            byte byteDigest[] = md5.digest();

            // Each of the 16 digest bytes becomes two hex digits, giving 32 characters; %02X
            // treats a byte as unsigned, so byte -1 prints as FF and 10 as 0A.
            for (byte tbyte : byteDigest) {
                sb.append(String.format("%02X", tbyte));
            }
            bo.close();
            bi.close();

        } catch (NoSuchAlgorithmException e) {
            return s0;
        } catch (FileNotFoundException e) {
            return s1;
        } catch (IOException e) {
            return s2;
        }

        return sb.toString();
    }
}
